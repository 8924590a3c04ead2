/*
 * Sets Hadoop ABFS OAuth client-credential authentication for one storage account. The settings
 * come from the first config row whose app id matches, and the client secret comes from Databricks
 * secrets. Any failure is logged through LogWriter.customLogger and ends the JVM with status 1. It
 * must run before any access to that account's paths.
 */
package com.att.datalake.session

import com.att.datalake.adlsLogger.LogWriter
import com.att.datalake.common.UtilConstants._
import org.apache.spark.sql.functions.lower
import org.apache.spark.sql.{DataFrame, SparkSession}
object SetSparkConf {
type DBUtils = com.databricks.dbutils_v1.DBUtilsV1
val dbutils = com.databricks.dbutils_v1.DBUtilsHolder.dbutils
  
def setSparkConfs(configDf: DataFrame,app_id:String)(implicit spark: SparkSession)={
 try {
/**
 * The match ignores case on both sides, so "App1" and "app1" select the same rows.
 */
val filterDf = configDf.filter(lower(configDf.col(APP_ID)).equalTo(app_id.toLowerCase))
			 configDf.printSchema
      // first throws when no row matches, which lands in the catch.
      val storageAccount = filterDf.select(STORAGE_ACCOUNT_NAME).first.mkString
      val clientId = filterDf.select(CLIENT_ID).first.mkString
      val scope_nm = filterDf.select(SCOPE_NAME).first.mkString
      val tenantId = filterDf.select(TENANT_ID).first.mkString
      val scopeKey = filterDf.select(SCOPE_KEY).first.mkString

      // Each key carries the account name, e.g. account acct gives
      // fs.azure.account.auth.type.acct.dfs.core.windows.net, so several accounts can be
      // configured side by side.
      spark.sparkContext.hadoopConfiguration.set("fs.azure.account.auth.type." + storageAccount + ".dfs.core.windows.net", "OAuth")
      spark.sparkContext.hadoopConfiguration.set("fs.azure.account.oauth.provider.type." + storageAccount + ".dfs.core.windows.net", "org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider")
      spark.sparkContext.hadoopConfiguration.set("fs.azure.account.oauth2.client.id." + storageAccount + ".dfs.core.windows.net", clientId)
      // The secret is fetched from the named scope and key at this point rather than taken from
      // the table.
      spark.sparkContext.hadoopConfiguration.set("fs.azure.account.oauth2.client.secret." + storageAccount + ".dfs.core.windows.net", dbutils.secrets.get(scope=scope_nm, key=scopeKey))
      spark.sparkContext.hadoopConfiguration.set("fs.azure.account.oauth2.client.endpoint." + storageAccount + ".dfs.core.windows.net", "https://login.microsoftonline.com/" + tenantId + "/oauth2/token")
      // This flag is set only after every setting above has succeeded.
      System.setProperty("databricks", "true")

    } catch {
      case exp: Exception => LogWriter.customLogger("Error while getting and setting scerets in Spark Session" + exp, "ERROR", "FAILURE", "", manualFlush = true, pushtoES = true)
        System.exit(1)

    }
  }
}
