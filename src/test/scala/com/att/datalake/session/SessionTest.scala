/*
 * Checks the session package against the local MariaDB config database and the shared Spark
 * session. The tests cover parsing the properties file into connection details, reading the config
 * table through Spark, setting storage OAuth settings from one app's row, and the name and catalog
 * of the built session. readsTheConfigTable adds a row of its own and deletes it in finally, so
 * the shared table is left as it was.
 */
package com.att.datalake.session

import java.nio.file.Files
import java.sql.DriverManager

import com.att.datalake.TestSpark
import com.att.datalake.common.UtilConstants._
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.Test

class SessionTest {
  implicit val spark: SparkSession = TestSpark.spark
  import spark.implicits._
  val props: Map[String, String] = GetMySQL.getConnectionDetails("src/main/resources/mysql.properties")

  @Test def connectionDetailsFromThePropertiesFile(): Unit =
    assertEquals(Map(JDBC_URL -> "jdbc:mysql://localhost:3306/stl_config", USER_NAME -> "stl_config",
      PASSWORD -> "stl_config"), props)

  @Test def readsTheConfigTable(): Unit = {
    val appId = "readtest_" + System.nanoTime
    val conn = DriverManager.getConnection(props(JDBC_URL), props(USER_NAME), props(PASSWORD))
    try {
      // Only the app id and the account are set, and the table fills its other columns by itself.
      val insert = conn.prepareStatement(s"INSERT INTO $STL_DBPP_ACCESS_CONFIG (app_id, STORAGE_ACCOUNT_NAME) VALUES (?, ?)")
      insert.setString(1, appId)
      insert.setString(2, "acct")
      insert.executeUpdate()
      val df = GetMySQL.readMYSQLTable(props, STL_DBPP_ACCESS_CONFIG)
      // Filtering on this test's own app id keeps the check independent of the other rows in the
      // table.
      assertEquals(List("acct"), df.filter(df(APP_ID) === appId).select(STORAGE_ACCOUNT_NAME).as[String].collect.toList)
    } finally {
      val delete = conn.prepareStatement(s"DELETE FROM $STL_DBPP_ACCESS_CONFIG WHERE app_id = ?")
      delete.setString(1, appId)
      delete.executeUpdate()
      conn.close()
    }
  }

  @Test def storageCredentialsFromTheAppsRow(): Unit = {
    val secrets = Files.createTempFile("secrets", ".properties")
    // The scope and key match the scope and key columns of the Post_Process row below.
    Files.write(secrets, "kv-scope/sp-secret=s3cr3t\n".getBytes)
    System.setProperty("dbutils.secrets.file", secrets.toString)
    System.setProperty("databricks", "false")
    val configDf = Seq(("other", "otheracct", "c0", "kv-scope", "none", "t0"),
      ("Post_Process", "acct1", "client-1", "kv-scope", "sp-secret", "tenant-1"))
      .toDF(APP_ID, STORAGE_ACCOUNT_NAME, CLIENT_ID, SCOPE_NAME, SCOPE_KEY, TENANT_ID)

    // The app id differs from the row's only in case and still matches, while the "other" row is
    // passed over.
    SetSparkConf.setSparkConfs(configDf, "post_PROCESS")
    val conf = spark.sparkContext.hadoopConfiguration
    def setting(name: String) = conf.get(s"fs.azure.account.$name.acct1.dfs.core.windows.net")
    assertEquals("OAuth", setting("auth.type"))
    assertEquals("org.apache.hadoop.fs.azurebfs.oauth2.ClientCredsTokenProvider", setting("oauth.provider.type"))
    assertEquals("client-1", setting("oauth2.client.id"))
    // The secret comes from the properties file, found through the row's scope and key.
    assertEquals("s3cr3t", setting("oauth2.client.secret"))
    assertEquals("https://login.microsoftonline.com/tenant-1/oauth2/token", setting("oauth2.client.endpoint"))
    // setSparkConfs also switches databricks to true, which is why CommonUtilsTest resets it
    // before each test.
    assertEquals("true", System.getProperty("databricks"))
  }

  @Test def hiveSessionNamedForTheApp(): Unit = {
    // Uses the same app name as TestSpark, so the name of the shared context can be checked.
    val session = new SparkSessionBuilder(TestSpark.appName).spark
    assertEquals("postProcess_" + TestSpark.appName, session.sparkContext.appName)
    assertEquals("hive", session.conf.get("spark.sql.catalogImplementation"))
  }
}
