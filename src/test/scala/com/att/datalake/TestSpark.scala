package com.att.datalake

import com.att.datalake.common.UtilConstants._
import com.att.datalake.session.SparkSessionBuilder
import org.apache.spark.sql.SparkSession
import stubs.LocalDBUtils

/** One local session for all tests, with the stand-in dbutils and the job's system properties set. */
object TestSpark {
  val appName = "tests"
  LocalDBUtils.install()
  System.setProperty(SYS_PROP_CustomLogger, "false")
  System.setProperty("databricks", "false")
  implicit lazy val spark: SparkSession = new SparkSessionBuilder(appName).spark
}
