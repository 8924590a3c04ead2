/*
 * Prints each log message to the console and, when a system property enables it, appends it to a
 * local file under /tmp that is copied to a mounted application log path. The copy happens on a
 * manual flush or once a set number of seconds has passed since the last successful copy. A JSON
 * record of each message can also be written. All configuration and shared state lives in JVM
 * system properties, including the last copy time, which is read and updated across calls.
 */
package com.att.datalake.adlsLogger

import com.att.datalake.common.UtilConstants._
import com.att.datalake.common.CommonUtils._
import java.text.SimpleDateFormat
import com.google.gson.Gson
import com.databricks.dbutils_v1.DBUtilsHolder
import java.io.FileWriter

/**
 * Fields Gson serializes into one JSON record per message when pushtoES is set.
 */
case class adlsLogger (index:String, logLevel:String, logTs:String, status:String, state:String, logFileName:String, appId:String, procId:String,
                       jobId:String, jobRunId:String, twsSchedule:String, twsJob:String, logMsg:String)
object LogWriter {
  type DBUtils = com.databricks.dbutils_v1.DBUtilsV1
  val dbutils: DBUtils = DBUtilsHolder.dbutils

  def getTS : String =
    {
      val timeFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
      var load_ts = timeFormat.format(new java.util.Date())
      return load_ts
    }

  /**
   * threshold is a count of seconds subtracted from now, so "60" formats the time one minute ago
   * and "0" the current time.
   */
  def getDate(req_format:String,threshold:String):String=
  {
    val resultFormat = new SimpleDateFormat(req_format)
    return resultFormat.format(new java.util.Date(System.currentTimeMillis - (threshold.toLong*1000)))
  }

  /**
   * Parses dt_value in req_format and shifts it by threshold seconds; for example, 10:00:00 with
   * "90" gives 10:01:30.
   */
  def getFTime(dt_value:String,req_format:String,threshold:String):String=
  {
    val resultFormat = new SimpleDateFormat(req_format)
    val dt=resultFormat.parse(dt_value).getTime()
    // Any minus sign means subtract, and every "-" is stripped before the number is parsed.
    if (threshold.contains("-"))
      return resultFormat.format(new java.util.Date(dt - (threshold.replaceAll("-","").toLong*1000)))
    else
      return resultFormat.format(new java.util.Date(dt + (threshold.toLong*1000)))
  }

  /**
   * A write to the mounted path happens only if manualFlush is set or the timed interval has
   * passed. An interval of "-1" turns off the timed flush.
   */
  def customLogger(message: String,logLevel:String,status:String, state:String, manualFlush: Boolean,pushtoES:Boolean) {
    var logTs = LogWriter.getTS
    var logMessage: String = logTs+" :: " +logLevel.toUpperCase+" :: " + message
    var flush:Boolean=false
    val customLogger: Boolean=System.getProperty(SYS_PROP_CustomLogger).toBoolean
    val logThreshold: String=System.getProperty(SYS_LOG_TIMER)
    val job_start_time: String=System.getProperty(SYS_PROP_JOB_START_TIME)

    println(logMessage)

    if( customLogger ) {

      if (manualFlush) {
        flush=true
      } else {
        if (logThreshold != "-1") {
          var prevTime: String = System.getProperty(SYS_PROP_PrevLog_Time)
          var newPrevTime = getFTime(prevTime, "yyyyMMddHHmmss", logThreshold)
          var reqTime = getDate("yyyyMMddHHmmss", "0")
          // Both values use yyyyMMddHHmmss, so string order matches time order.
          if (reqTime >= newPrevTime)
            flush=true
        }
      }
      var jobNm:String=System.getProperty(SYS_PROP_JOB_NAME)
      val app_nm: String=System.getProperty(SYS_PROP_APPID)
      var app_log_path: String="/mnt/stl-mnt/dbpp/" + app_nm+"/logs/"
      // A 14-digit start time is split into its first eight digits and the remaining six.
      var localFile:String=System.getProperty(SYS_LOCAL_LOG)+"_"+job_start_time.substring(0,8)+"_"+job_start_time.substring(8)+".log"
      var adlsLogFile=app_log_path+localFile

      // The file is opened in append mode, so each call adds one line.
      var fw = new FileWriter("/tmp/"+localFile, true)
      fw.write(logMessage)
      fw.write("\n")
      fw.close()

      if (flush) {
        // The old ADLS copy is removed first; if that fails, the copy is skipped. The flush time
        // is reset only after a successful copy.
        var status = removeIFFileExists(adlsLogFile)
        if (status) {
          try {
            dbutils.fs.cp("file:/tmp/"+localFile, adlsLogFile)
            println(LogWriter.getDate("yyyyMMddHHmmss", "0") + "::Log Writer::" + "Updated Log File::" + adlsLogFile)
            // The time is updated only after a successful copy, so a failed copy is tried again on
            // a later timed call.
            System.setProperty(SYS_PROP_PrevLog_Time, getDate("yyyyMMddHHmmss", "0"))
          }
          catch {
            case e: Exception => println(LogWriter.getDate("yyyyMMddHHmmss", "0") + "::" + "ERROR while writing logs to ::" + adlsLogFile + ":: with Exception" + e +"::"+status)
          }
        }
        else
          println("Failed while removing and updating file"+adlsLogFile)
      }

      if (pushtoES) {
         var logger = adlsLogger("dbpp",logLevel.toUpperCase,logTs,status,state,adlsLogFile,app_nm,jobNm,System.getProperty(SYS_PROP_DB_CLUSTER_job_id),
           System.getProperty(SYS_PROP_DB_CLUSTER_run_id),System.getProperty(SYS_PROP_TWS_SCH_NAME),System.getProperty(SYS_PROP_TWS_JOB_NAME),message)
         var gson = new Gson()
         var jsonString:String=gson.toJson(logger)
         // A millisecond timestamp makes each message its own file, grouped into hourly folders.
         var json_file_Name:String="/mnt/stl-mnt/dbpp/JSON-logs/"+app_nm+"/"+getDate("yyyyMMdd_HH", "0")+"/"+System.getProperty(SYS_LOCAL_LOG)+"_" +getDate("yyyyMMddHHmmssSSS", "0")+".json"
         println(getTS+ "::JSON->"+jsonString)
         try {
           dbutils.fs.put(json_file_Name, jsonString)
         }
         catch {
           case e: Exception =>  println("ERROR while writing JSON logs to, with Exception ::"+e +" :: "+json_file_Name+"::"+status)
         }
      }
    }
  }

}
