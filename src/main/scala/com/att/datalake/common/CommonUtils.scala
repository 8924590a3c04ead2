/*
 * Shared helpers for Spark jobs. They build date and timestamp strings from the current clock or
 * from second and day offsets, list table partitions, check for and remove files, and write
 * DataFrames to tables or paths. Several methods read the JVM system property "databricks" as a
 * boolean. It chooses between Databricks dbutils and the Hadoop FileSystem, and between delta and
 * orc as the default format. getListOfDates is built on getDateTime and getDatesBetween. Both
 * write methods log through LogWriter and stop the JVM with exit code 1 on an unmatched option or
 * any exception instead of throwing.
 */
package com.att.datalake.common

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.text.SimpleDateFormat
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import com.att.datalake.adlsLogger.LogWriter

import scala.util.{Failure, Success, Try}

object CommonUtils {

  type DBUtils = com.databricks.dbutils_v1.DBUtilsV1

  /**
   * Databricks utilities handle listing and removal. Every removal goes through this object, even
   * when the databricks property is false.
   */
  val dbutils: DBUtils = com.databricks.dbutils_v1.DBUtilsHolder.dbutils

  /**
   * Created once from a default Configuration, so it points at whatever default filesystem that
   * configuration resolves to. Only the non-Databricks branch of checkIfFileExist uses it.
   */
  val fs: FileSystem = FileSystem.get(new Configuration())

  // UDF yielding a null string column
  val getNull: UserDefinedFunction = udf(() => { None: Option[String] })

  /**
   * Builds a new SimpleDateFormat on each call and formats "now" in the JVM default time zone.
   */
  def getCurrentdateTimeStamp: String = {

    val timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val load_ts = timeFormat.format(new Date)
    load_ts
  }

  /**
   * threshold is a count of seconds subtracted from now. "86400" yields this time yesterday, and a
   * negative value moves forward. A non-numeric threshold throws NumberFormatException.
   */
  def getDateTime(req_format: String, threshold: String): String = {

    val resultFormat = new SimpleDateFormat(req_format)
    return resultFormat.format(new Date(System.currentTimeMillis() - threshold.toLong * 1000))
  }

  /**
   * dt_value is parsed with the same pattern it is formatted with, so input and output share
   * req_format. Example: pattern "HH:mm", value "10:00" and threshold "-1800" give "09:30", while
   * "1800" gives "10:30".
   */
  def getFormattedTime(dt_value: String, req_format: String, threshold: String): String = {
    val resultFormat = new SimpleDateFormat(req_format)
    val dt = resultFormat.parse(dt_value).getTime()
    // Any "-" anywhere selects subtraction, and every "-" is stripped before the number is parsed.
    if(threshold.contains("-")) {
      resultFormat.format(new Date(dt - threshold.replaceAll("-", "").toLong * 1000))
    }
    else
      resultFormat.format(new Date(dt + threshold.toLong * 1000))
  }

  /**
   * Returns every day from startDate to endDate inclusive, formatted back with dateFormat. If the
   * start falls after the end, the list is empty. dateFormat must contain year, month and day
   * fields for LocalDate.parse to succeed.
   */
  def getDatesBetween(startDate: String, endDate: String, dateFormat :String): List[String] = {

    def convertToFormat(dateFormat :String) = DateTimeFormatter.ofPattern(dateFormat)

    val startDt = LocalDate.parse(startDate,convertToFormat(dateFormat))
    var endDt = LocalDate.parse(endDate, convertToFormat(dateFormat))
    // Adding one day to the end makes the exclusive epoch-day range include endDt. A start on day
    // 1 and an end on day 3 produce three entries.
    val DateRange = (startDt.toEpochDay.until(endDt.plusDays(1).toEpochDay)).map(LocalDate.ofEpochDay).toList
    var listofDateRange = DateRange.map{ formattedDate => formattedDate.format(convertToFormat(dateFormat))}.toList
    return listofDateRange
  }

  /**
   * Thresholds count days back from today and are converted to seconds (×86400) for getDateTime.
   * Start "7" and end "1" list the seven days from a week ago through yesterday. The start
   * threshold must be the larger one, or the list is empty.
   */
  def getListOfDates(startDateThresh: String, endDateTresh: String, dateFormat :String): List[String] = {

    val startDt = CommonUtils.
      getDateTime(dateFormat,(startDateThresh.toLong * 86400).toString)
    val endDt = CommonUtils.
      getDateTime(dateFormat,(endDateTresh.toLong * 86400).toString)
    println(CommonUtils.getCurrentdateTimeStamp + " :: " + "INFO" + " :: "+
      "Getting all the dates between ::" + startDt + " to " + endDt)
    val listOfDates = CommonUtils.getDatesBetween(startDt, endDt,dateFormat)
    return listOfDates

  }

  /**
   * Runs SHOW PARTITIONS and keeps the last numPartitions rows in listing order, then returns the
   * value at partitionLevel. With Databricks, that value is column partitionLevel of each row.
   * Otherwise each row is one string such as "dt=x/hr=y", where level 1 yields "y". distinct runs
   * after takeRight, so fewer than numPartitions values can come back.
   */
  def getTablePartitions(table_name:String, numPartitions: String, partitionLevel : Int)
                        (implicit spark:SparkSession):List[String] = {

    import spark.implicits._
    val databricks = System.getProperty("databricks").toBoolean
    var partsList:List[String] = Nil

    if(databricks){
      partsList = spark.sql(s"show partitions $table_name").map(row => row.get(partitionLevel).toString).
        collect.toList.takeRight(numPartitions.toInt).distinct
    }
    else{
      // partition specs look like "col1=v1/col2=v2"; take the value at the requested level
      partsList = spark.sql(s"show partitions $table_name").map(row => row.get(0).toString).
        collect.toList.
        takeRight(numPartitions.toInt).
        map(x => x.split("\\/")(partitionLevel).split("=")(1)).distinct
    }
    return partsList

  }

  /**
   * On Databricks, existence is inferred from whether ls succeeds. Any failure, not only a missing
   * path, returns false.
   */
  def checkIfFileExist(filePath: String): Boolean = {

    val databricks = System.getProperty("databricks").toBoolean

    var status: Boolean = false
    if(!databricks)
      status = fs.exists(new Path(filePath))
    else
      status = Try(dbutils.fs.ls(filePath)) match {
        case Success(_) => true
        case Failure(_) => false
      }
    return status
  }

  /**
   * Returns true when the path is already absent. It returns false only when the non-recursive rm
   * throws.
   */
  def removeIFFileExists(filePath : String): Boolean = {

    val status = checkIfFileExist(filePath)
    var final_status: Boolean = false
    if(status){
      final_status = Try(dbutils.fs.rm(filePath, false)) match {
        case Success(_) => true
        case Failure(_) => false
      }
    }
    else {
      final_status = true
    }
    return final_status
  }

  /**
   * The literal string "null" marks an unset option. A given write_format is used as is. Otherwise
   * the default is delta on Databricks and orc elsewhere.
   */
  def writeToTable(final_df: DataFrame,write_mode: String, write_format: String,
                   partitionType: String, partitionColumns : String, output_table: String)
                  (implicit spark: SparkSession): Unit ={

    try {

      val databricks = System.getProperty("databricks").toBoolean
      var writeFormat = ""

      if(write_format != "null") {
        writeFormat = write_format
        LogWriter.customLogger(s"Write format  value is present in config::: ->$writeFormat", "INFO", "RUNNING","", false, false)
      }
      else if(databricks && write_format == "null") {
        writeFormat = "delta"
        LogWriter.customLogger(s"Write format default value ::: ->$writeFormat","INFO", "RUNNING", "", false, false)
      }
      else if(!databricks && write_format == "null"){
        writeFormat = "orc"
        LogWriter.customLogger(s"Write format default value ::: ->$writeFormat", "INFO", "RUNNING", "", false, false)
      }
      else {
        LogWriter.customLogger(s"Unkown write format::: ->$writeFormat","ERROR", "FAILURE","", true, true)
        System.exit(1)
        }

      // Non-dynamic overwrite and append use insertInto, which matches DataFrame columns to the
      // table by position, not by name.
      if (write_mode =="overwrite" && partitionType !="dynamic") {
        LogWriter.customLogger(s"Will start writing to table   ::: ->  ${output_table} Write Mode is ::${write_mode}", "INFO", "RUNNING","", true, true)
        final_df.write.mode(SaveMode.Overwrite).format(writeFormat).insertInto(output_table)
      }

      else if (write_mode =="append" && partitionType !="dynamic" ) {
        LogWriter.customLogger(s"Will start writing to table  ::: ->  ${output_table} Write Mode is :: ${write_mode}","INFO", "RUNNING", "", true, true)
        final_df.write.mode(SaveMode.Append).format(writeFormat).insertInto(output_table)
      }

      else if (write_mode =="overwrite" &&  partitionType=="dynamic" &&
        partitionColumns !="null" && writeFormat == "delta") {
        LogWriter.customLogger(s"Delta-Overwrite Dynamic partition mode::${write_mode}", "INFO","RUNNING", "", true, true)
        // Collects the distinct partition values to the driver and quotes them. Values a and b
        // give "dt IN ('a','b')", so the overwrite replaces only those partitions.
        val partitionValues = final_df.select(partitionColumns).distinct.collect.map(row => row(0).toString).mkString("('", "','", "')")
        val replaceWherePredicate = s"${partitionColumns} IN ${partitionValues}"
        LogWriter.customLogger(s"Partition predicate::${replaceWherePredicate}", "INFO",
          "RUNNING","", true, true)
        final_df.write.format(writeFormat)
          .mode("overwrite")
          .option("replaceWhere", replaceWherePredicate)
          .saveAsTable(output_table)

      }
      else{
        LogWriter.customLogger(s"Unknown write mode::: ->${write_mode}::${output_table}", "ERROR","FAILURE", "", true, true)
        System.exit(1)
      }
    }
    catch {
      // A failed write is logged and ends the process instead of propagating to the caller.
      case ex: Exception => {
        LogWriter.customLogger(s"ERROR while writing to table :: $output_table::" + ex, "ERROR","FAILURE", "", true, true)
        System.exit(1)
      }
    }

  }

  /**
   * Branch order decides the path. Any partitioned write without a delimiter takes the first
   * branch in any format. Unpartitioned writes without a delimiter are accepted only for parquet,
   * orc and avro. A delimiter is applied to csv with or without partitions, and to other formats
   * only when partitioned. Anything else, such as an unpartitioned json write, logs and exits with
   * code 1.
   */
  def writeToHDFS(final_df: DataFrame, outputPath: String, write_mode: String,
                  writeFormat: String, partitionColumns: String, delimiter: String)
                 (implicit spark: SparkSession): Unit = {

    try {
      LogWriter.customLogger(s"Params for Writing to hdfs::" +
        s"outputPath::$outputPath,writeFormat::$writeFormat,partitionColumns::$partitionColumns," +
        s"write_mode::$write_mode,delimiter::$delimiter", "INFO","RUNNING", "", true, true)

      if (partitionColumns != "null" && delimiter == "null") {
        // partitionColumns is a comma-separated list, such as "dt,hr", passed as separate
        // partition columns.
        val partCols = partitionColumns.split(",").toSeq
        final_df.write.partitionBy(partCols: _*).format(writeFormat).mode(write_mode).save(outputPath)
      }
      else if (delimiter == "null" && writeFormat == "parquet") {
        final_df.write.format(writeFormat).mode(write_mode).save(outputPath)
      }
      else if (delimiter == "null" && writeFormat == "orc") {
        final_df.write.format(writeFormat).mode(write_mode).save(outputPath)
      }
      else if (delimiter == "null" && writeFormat == "avro") {
        final_df.write.format(writeFormat).mode(write_mode).save(outputPath)
      }
      else if (delimiter != "null" && writeFormat == "csv" && partitionColumns != "null") {
        val partCols = partitionColumns.split(",").toSeq
        final_df.write.partitionBy(partCols: _*).format(writeFormat).option("delimiter", delimiter).mode(write_mode).save(outputPath)
      }
      else if (delimiter != "null" && writeFormat == "csv" && partitionColumns == "null") {
        final_df.write.format(writeFormat).option("delimiter", delimiter).mode(write_mode).save(outputPath)
      }
      else if (partitionColumns != "null" && delimiter != "null"){
        val partCols = partitionColumns.split(",").toSeq
        final_df.write.partitionBy(partCols: _*).option("delimiter", delimiter).format(writeFormat).mode(write_mode).save(outputPath)
      }
      else {
        LogWriter.customLogger(s"No Condition has been satisfied::" +
          s"outputPath::$outputPath,writeFormat::$writeFormat," +
          s"partitionColumns::$partitionColumns,write_mode::$write_mode,delimiter$delimiter",
          "ERROR","FAILURE","",true, true)
        System.exit(1)
      }
    }
    catch {

      case ex: Exception => {
        LogWriter.customLogger(s"ERROR while writing to HDFS :: $outputPath::" + ex, "ERROR","FAILURE", "", true, true)
        System.exit(1)
      }
    }

  }

}
