// Example: a post-process job that uses the library as it would on Databricks, here with the dbutils
// stand-in from stubs/, the local MariaDB config database and a local Spark session.
package example

import java.nio.file.Files
import java.sql.DriverManager

import com.att.datalake.adlsLogger.LogWriter
import com.att.datalake.common.CommonUtils
import com.att.datalake.common.UtilConstants._
import com.att.datalake.session.{GetMySQL, SetSparkConf, SparkSessionBuilder}
import stubs.LocalDBUtils

object PostProcessExample {
  def main(args: Array[String]): Unit = {
    val app = "post_process_example"
    val table = "post_process_example"
    // Current stamp, zero seconds back. It serves as both the job start time and the previous-log
    // time, and the last println splits it after eight characters into the date and time parts of
    // the copied log's name.
    val now = LogWriter.getDate("yyyyMMddHHmmss", "0")
    // Installed before any logging or credential setup, so that the library's file and secret
    // calls made through dbutils reach local disk.
    LocalDBUtils.install()
    val secrets = Files.createTempFile("secrets", ".properties")
    // The scope and key here must equal the scope and key values inserted into the config row
    // below, because credential setup looks the secret up by that pair.
    Files.write(secrets, "example-scope/storage-secret=example-secret\n".getBytes)
    System.setProperty("dbutils.secrets.file", secrets.toString)
    // LogWriter reads these properties, so they must be set before the first customLogger call. A
    // 300 timer copies the local log only once 300 seconds have passed since the previous-log
    // time.
    Map(SYS_PROP_CustomLogger -> "true", "databricks" -> "false", SYS_LOG_TIMER -> "300", SYS_LOCAL_LOG -> app,
      SYS_PROP_PrevLog_Time -> now, SYS_PROP_JOB_START_TIME -> now, SYS_PROP_JOB_NAME -> "daily_post_process",
      SYS_PROP_APPID -> app).foreach { case (key, value) => System.setProperty(key, value) }

    implicit val spark = new SparkSessionBuilder(app).spark
    import spark.implicits._
    LogWriter.customLogger("Session started", "INFO", "RUNNING", "", false, false)

    val props = GetMySQL.getConnectionDetails("src/main/resources/mysql.properties")
    val conn = DriverManager.getConnection(props(JDBC_URL), props(USER_NAME), props(PASSWORD))
    // Removing the app's row first lets the example run again without leaving two config rows with
    // the same app id.
    val delete = conn.prepareStatement(s"DELETE FROM $STL_DBPP_ACCESS_CONFIG WHERE app_id = ?")
    delete.setString(1, app)
    delete.executeUpdate()
    val insert = conn.prepareStatement(s"INSERT INTO $STL_DBPP_ACCESS_CONFIG VALUES (?, ?, ?, ?, ?, ?)")
    // Values bind by position in the order app id, storage account, client id, scope, key and
    // tenant, so the table's columns must follow that order.
    Seq(app, "examplestorage", "example-client", "example-scope", "storage-secret", "example-tenant")
      .zipWithIndex.foreach { case (value, i) => insert.setString(i + 1, value) }
    insert.executeUpdate()
    conn.close()
    // Reads the whole config table back through Spark and sets the storage OAuth settings from the
    // row whose app id matches this app, ignoring case. It also switches the databricks property
    // to true.
    SetSparkConf.setSparkConfs(GetMySQL.readMYSQLTable(props, STL_DBPP_ACCESS_CONFIG), app)
    LogWriter.customLogger("Storage credentials set", "INFO", "RUNNING", "", false, false)

    // Three dates running from three days ago to yesterday, oldest first.
    val dates = CommonUtils.getListOfDates("3", "1", "yyyy-MM-dd")
    val df = dates.zipWithIndex.map { case (dt, i) => (i + 1, "first_run", dt) }.toDF("id", "batch", "dt")
    spark.sql(s"DROP TABLE IF EXISTS $table")
    spark.sql(s"CREATE TABLE $table (id INT, batch STRING, dt STRING) USING delta PARTITIONED BY (dt)")
    // The "null" strings stand for options left unused, so this plain overwrite replaces the whole
    // table with ids 1 to 3.
    CommonUtils.writeToTable(df, "overwrite", "null", "null", "null", table)
    // A dynamic overwrite on dt replaces only the partition of the last date, so the table ends
    // with ids 1, 2 and 9.
    CommonUtils.writeToTable(Seq((9, "rerun", dates.last)).toDF("id", "batch", "dt"), "overwrite", "null", "dynamic", "dt", table)
    CommonUtils.writeToHDFS(df, s"/tmp/$app/out", "overwrite", "parquet", "dt", "null")
    // The two trues copy the local log to the mount and push a JSON record, with "ended" as the
    // final state.
    LogWriter.customLogger("Example finished", "INFO", "SUCCESS", "ended", true, true)

    spark.table(table).orderBy("dt").show(false)
    println(s"Rows under /tmp/$app/out: " + spark.read.parquet(s"/tmp/$app/out").count)
    println(s"Log copied to /mnt/stl-mnt/dbpp/$app/logs/${app}_${now.take(8)}_${now.drop(8)}.log")
    println(s"JSON record under /mnt/stl-mnt/dbpp/JSON-logs/$app/")
  }
}
