/*
 * Reads a MySQL table through Spark's JDBC source. getConnectionDetails loads url, user and
 * password from a properties file into a map, and readMYSQLTable takes that map to open the table.
 */
package com.att.datalake.session

import com.att.datalake.common.UtilConstants._
import org.apache.spark.sql.{DataFrame, SparkSession}
object GetMySQL {
type DBUtils = com.databricks.dbutils_v1.DBUtilsV1
val dbutils = com.databricks.dbutils_v1.DBUtilsHolder.dbutils
// Returns the connection settings held under the same keys in the Java properties file propertiesFile
def getConnectionDetails(propertiesFile:String):Map[String,String] = {
  val props = new java.util.Properties()
  val in = new java.io.FileInputStream(propertiesFile)
  try props.load(in) finally in.close()
  var confMap:Map[String,String]=Map()
  // getProperty yields null for an absent key, and that null is stored under the key.
  confMap+=(JDBC_URL->props.getProperty(JDBC_URL))
  confMap+=(PASSWORD->props.getProperty(PASSWORD))
  confMap+=(USER_NAME->props.getProperty(USER_NAME))
  confMap
}

/**
 * The "NULL" fallbacks apply only when a key is missing from the map itself.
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
