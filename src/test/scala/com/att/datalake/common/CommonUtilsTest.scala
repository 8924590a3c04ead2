/*
 * Exercises CommonUtils on the shared local Hive session: shifted times, date ranges, partition
 * listing, path checks and removal, and writes to tables and paths. Each test drops and recreates
 * its own table so that reruns start empty. The @Before resets databricks to false, because
 * several tests switch it to true to reach the other branch.
 */
package com.att.datalake.common

import java.nio.file.Files
import java.time.LocalDate

import com.att.datalake.TestSpark
import com.att.datalake.common.CommonUtils._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.StringType
import org.junit.Assert._
import org.junit.{Before, Test}

class CommonUtilsTest {
  implicit val spark: SparkSession = TestSpark.spark
  import spark.implicits._

  @Before def offDatabricks(): Unit = System.setProperty("databricks", "false")

  private def rows(table: String): List[(Int, String)] =
    // Sorting makes the assertions independent of the order in which Spark returns rows.
    spark.table(table).as[(Int, String)].collect.toList.sorted

  @Test def shiftedTimes(): Unit = {
    assertTrue(getCurrentdateTimeStamp.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"))
    // 86400 seconds back is yesterday.
    assertEquals(LocalDate.now.minusDays(1).toString, getDateTime("yyyy-MM-dd", "86400"))
    // Shifting back 3600 seconds from midnight rolls the result into the previous day.
    assertEquals("2026-03-01 23:00:00", getFormattedTime("2026-03-02 00:00:00", "yyyy-MM-dd HH:mm:ss", "-3600"))
    assertEquals("2026-03-02 01:00:00", getFormattedTime("2026-03-02 00:00:00", "yyyy-MM-dd HH:mm:ss", "3600"))
  }

  @Test def dateRanges(): Unit = {
    // Both ends are included and the range crosses a month end.
    assertEquals(List("20260227", "20260228", "20260301", "20260302"), getDatesBetween("20260227", "20260302", "yyyyMMdd"))
    // A start later than the end gives an empty list, not an error.
    assertEquals(Nil, getDatesBetween("20260302", "20260227", "yyyyMMdd"))
    // "3" and "1" mean three days back through one day back, oldest first.
    assertEquals((3 to 1 by -1).map(n => LocalDate.now.minusDays(n).toString).toList, getListOfDates("3", "1", "yyyy-MM-dd"))
  }

  @Test def latestPartitionsAtALevel(): Unit = {
    spark.sql("DROP TABLE IF EXISTS parts")
    spark.sql("CREATE TABLE parts (id INT, region STRING, day STRING) USING parquet PARTITIONED BY (region, day)")
    // Creates three partitions: east/01, west/01 and west/02.
    Seq((1, "east", "01"), (2, "west", "01"), (3, "west", "02")).toDF("id", "region", "day").write.insertInto("parts")

    // Level 1 picks the day values. "01" appears once although two regions hold it.
    assertEquals(List("01", "02"), getTablePartitions("parts", "3", 1))
    assertEquals(List("west"), getTablePartitions("parts", "2", 0))
    System.setProperty("databricks", "true")
    // With databricks true the whole partition paths come back instead of the values at one level.
    assertEquals(List("region=west/day=01", "region=west/day=02"), getTablePartitions("parts", "2", 0))
  }

  @Test def checkAndRemovePaths(): Unit = {
    val dir = Files.createTempDirectory("paths")
    val file = Files.createFile(dir.resolve("data.txt")).toString
    val missing = dir.resolve("missing.txt").toString
    // Runs the existence check on both branches against the same files.
    for (databricks <- Seq("false", "true")) {
      System.setProperty("databricks", databricks)
      assertTrue(checkIfFileExist(file))
      assertFalse(checkIfFileExist(missing))
    }
    // Removing a path that does not exist still returns true.
    assertTrue(removeIFFileExists(missing))
    assertTrue(removeIFFileExists(file))
    assertFalse(checkIfFileExist(file))
  }

  @Test def overwriteAndAppendIntoATable(): Unit = {
    spark.sql("DROP TABLE IF EXISTS orders")
    spark.sql("CREATE TABLE orders (id INT, item STRING) USING orc")
    Seq((1, "old")).toDF("id", "item").write.insertInto("orders")

    // The ORC table's earlier row must be gone after the overwrite.
    writeToTable(Seq((2, "pen"), (3, "ink")).toDF("id", "item"), "overwrite", "null", "null", "null", "orders")
    assertEquals(List((2, "pen"), (3, "ink")), rows("orders"))
    writeToTable(Seq((4, "cap")).toDF("id", "item"), "append", "null", "null", "null", "orders")
    assertEquals(List((2, "pen"), (3, "ink"), (4, "cap")), rows("orders"))
  }

  @Test def dynamicOverwriteReplacesOnlyPartitionsPresent(): Unit = {
    spark.sql("DROP TABLE IF EXISTS sales")
    spark.sql("CREATE TABLE sales (id INT, dt STRING) USING delta PARTITIONED BY (dt)")
    Seq((1, "2026-12-01"), (2, "2026-12-02"), (3, "2026-12-02")).toDF("id", "dt").write.insertInto("sales")

    System.setProperty("databricks", "true")
    // Only the partition present in the new data is replaced; the other partition keeps id 1.
    writeToTable(Seq((9, "2026-12-02")).toDF("id", "dt"), "overwrite", "null", "dynamic", "dt", "sales")
    // The write must leave the table in Delta format.
    assertEquals("delta", spark.sql("DESCRIBE DETAIL sales").select("format").as[String].head)
    assertEquals(List((1, "2026-12-01"), (9, "2026-12-02")), rows("sales"))
  }

  @Test def writeToPaths(): Unit = {
    // "a|b" holds a pipe, which must survive the CSV round trip with a ";" delimiter.
    val df = Seq((1, "a|b", "x"), (2, "c", "y")).toDF("id", "name", "part")
    val dir = Files.createTempDirectory("hdfs").toString

    writeToHDFS(df, dir + "/parquet", "overwrite", "parquet", "part", "null")
    // Partitioning by "part" lays out one directory per value, such as part=x.
    assertTrue(new java.io.File(dir + "/parquet/part=x").isDirectory)
    // The select puts the columns back in order, because the partition column is read back last.
    assertEquals(df.collect.toSet, spark.read.parquet(dir + "/parquet").select("id", "name", "part").collect.toSet)

    writeToHDFS(df, dir + "/csv", "overwrite", "csv", "null", ";")
    // The data is read back with the same delimiter and schema it was written with.
    val csv = spark.read.option("delimiter", ";").schema(df.schema).csv(dir + "/csv")
    assertEquals(df.collect.toSet, csv.collect.toSet)
  }

  @Test def nullColumn(): Unit = {
    // getNull gives a column that is null on every row and has the type String.
    val df = Seq(1, 2).toDF("id").withColumn("empty", getNull())
    assertEquals(StringType, df.schema("empty").dataType)
    assertEquals(List(null, null), df.select("empty").as[String].collect.toList)
  }
}
