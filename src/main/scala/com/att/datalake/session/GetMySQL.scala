package com.att.datalake.session

import com.att.datalake.common.UtilConstants._
import org.apache.spark.sql.{DataFrame, SparkSession}
object GetMySQL {
type DBUtils = com.databricks.dbutils_v1.DBUtilsV1
val dbutils = com.databricks.dbutils_v1.DBUtilsHolder.dbutils
// Returns fixed connection settings; propertiesFile is not read
def getConnectionDetails(propertiesFile:String):Map[String,String] = {
  var confMap:Map[String,String]=Map()
  confMap+=(JDBC_URL->"jdbc:mysql://db-host.example:3306/stl_config?serverTimezone=UTC&useSSL=true")
  confMap+=(PASSWORD->"<PASSWORD>")
  confMap+=(USER_NAME->"dbuser@db-host")
  confMap
}

/**
 * A missing key is sent as the literal string "NULL", so the failure surfaces at load time.
 */
def readMYSQLTable(props: Map[String,String],DbTable:String)(implicit spark:SparkSession): DataFrame ={
  spark.read.format("jdbc")
    .option("driver","com.mysql.jdbc.Driver")
    .option("url",props.get(JDBC_URL).getOrElse("NULL"))
    .option("dbtable", DbTable)
    .option("user",props.get(USER_NAME).getOrElse("NULL"))
    .option("password",props.get(PASSWORD).getOrElse("NULL"))
    .load()
}
}
