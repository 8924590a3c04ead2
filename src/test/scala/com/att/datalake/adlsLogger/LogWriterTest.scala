/*
 * Checks LogWriter's file logging on local disk. Each test first sets the job's system properties
 * afresh, then calls customLogger and inspects three things: the local log under /tmp, its copy
 * under the mount path and the JSON records written beside it. Both log names are built from the
 * app id and the fixed job start time. After each test the custom logger is switched off again, so
 * that other test classes log only to the console.
 */
package com.att.datalake.adlsLogger

import java.io.File
import java.nio.file.{Files, Paths}
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import com.att.datalake.TestSpark
import com.att.datalake.common.UtilConstants._
import com.google.gson.Gson
import org.junit.Assert._
import org.junit.{After, Before, Test}

import scala.collection.JavaConverters._

class LogWriterTest {
  TestSpark.spark // sets the dbutils stand-in and the job defaults
  /**
   * JUnit builds a new instance for each test method, so every test gets its own app id and its
   * own files.
   */
  val appId: String = "logtest_" + System.nanoTime
  val localLog: String = s"/tmp/${appId}_20261214_103000.log"
  val copiedLog: String = s"/mnt/stl-mnt/dbpp/$appId/logs/${appId}_20261214_103000.log"

  @Before def jobProperties(): Unit = {
    System.setProperty(SYS_PROP_CustomLogger, "true")
    System.setProperty("databricks", "false")
    // With a timer of -1 no time-based copy happens, which the second test's first assertions rely
    // on.
    System.setProperty(SYS_LOG_TIMER, "-1")
    System.setProperty(SYS_LOCAL_LOG, appId)
    System.setProperty(SYS_PROP_JOB_START_TIME, "20261214103000")
    // The previous-log time is now, so a later 300-second timer has not yet run out.
    System.setProperty(SYS_PROP_PrevLog_Time, LogWriter.getDate("yyyyMMddHHmmss", "0"))
    System.setProperty(SYS_PROP_JOB_NAME, "nightly_load")
    System.setProperty(SYS_PROP_APPID, appId)
  }

  @After def consoleOnly(): Unit = System.setProperty(SYS_PROP_CustomLogger, "false")

  @Test def manualFlushCopiesWholeLogAndEachPushWritesOneJsonRecord(): Unit = {
    // The fifth argument controls copying the log and the sixth controls pushing a JSON record, so
    // this call only writes a record.
    LogWriter.customLogger("first step", "info", "RUNNING", "", false, true)
    Thread.sleep(5) // records are named by the millisecond
    LogWriter.customLogger("job done", "warn", "SUCCESS", "ended", true, true)

    val lines = Files.readAllLines(Paths.get(copiedLog)).asScala
    assertEquals(Files.readAllLines(Paths.get(localLog)).asScala, lines)
    // Each call adds one line to the local log, and the copy made by the second call holds both
    // lines.
    assertEquals(2, lines.size)
    // The lower-case "warn" comes out as WARN, in the form "timestamp :: LEVEL :: message".
    assertTrue(lines(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d :: WARN :: job done"))

    val records = Files.walk(Paths.get(s"/mnt/stl-mnt/dbpp/JSON-logs/$appId")).iterator.asScala
      .filter(_.toString.endsWith(".json")).toList.sortBy(_.getFileName.toString)
    assertEquals(2, records.size)
    val record = new Gson().fromJson(new String(Files.readAllBytes(records.last)), classOf[java.util.Map[String, String]])
    // logTs is removed because it changes on every run. The record must still point at the copied
    // log and use the job name as procId.
    assertEquals(Map("index" -> "dbpp", "logLevel" -> "WARN", "status" -> "SUCCESS", "state" -> "ended",
      "logFileName" -> copiedLog, "appId" -> appId, "procId" -> "nightly_load", "logMsg" -> "job done"),
      record.asScala.toMap - "logTs")
  }

  @Test def logTimerFlushesOnlyOnceItsSecondsHavePassed(): Unit = {
    LogWriter.customLogger("no timer", "info", "RUNNING", "", false, false)
    assertTrue(new File(localLog).exists)
    assertFalse(new File(copiedLog).exists)

    System.setProperty(SYS_LOG_TIMER, "300")
    // Setting the timer alone does nothing while fewer than 300 seconds have passed since the
    // previous-log time.
    LogWriter.customLogger("too soon", "info", "RUNNING", "", false, false)
    assertFalse(new File(copiedLog).exists)

    // Moving the previous-log time 301 seconds back makes the timer run out, so the next call
    // copies all three lines.
    System.setProperty(SYS_PROP_PrevLog_Time, LogWriter.getDate("yyyyMMddHHmmss", "301"))
    LogWriter.customLogger("time is up", "info", "RUNNING", "", false, false)
    assertEquals(3, Files.readAllLines(Paths.get(copiedLog)).size)
    // The copy resets the previous-log time to a recent stamp. A plain string comparison is valid
    // because the format is fixed-width.
    assertTrue(System.getProperty(SYS_PROP_PrevLog_Time) >= LogWriter.getDate("yyyyMMddHHmmss", "5"))
  }

  @Test def withoutCustomLoggerNothingIsWritten(): Unit = {
    System.setProperty(SYS_PROP_CustomLogger, "false")
    // Both flags are true, yet with the custom logger off nothing reaches disk.
    LogWriter.customLogger("console only", "info", "RUNNING", "", true, true)
    assertFalse(new File(localLog).exists)
    assertFalse(new File(s"/mnt/stl-mnt/dbpp/$appId").exists)
  }

  @Test def timeHelpers(): Unit = {
    assertTrue(LogWriter.getTS.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"))
    // getDate counts its seconds backwards from now: 172800 seconds is two days ago.
    assertEquals(LocalDate.now.minusDays(2).format(DateTimeFormatter.BASIC_ISO_DATE), LogWriter.getDate("yyyyMMdd", "172800"))
    // getFTime shifts a given stamp forwards, so -30 moves it back thirty seconds and 30 moves it
    // forward.
    assertEquals("20261214102930", LogWriter.getFTime("20261214103000", "yyyyMMddHHmmss", "-30"))
    assertEquals("20261214103030", LogWriter.getFTime("20261214103000", "yyyyMMddHHmmss", "30"))
  }
}
