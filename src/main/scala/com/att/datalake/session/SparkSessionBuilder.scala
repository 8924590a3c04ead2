/*
 * Builds or reuses a Hive-enabled session named "postProcess_" plus app_name.
 */
package com.att.datalake.session

import org.apache.spark.sql.SparkSession

class SparkSessionBuilder(app_name: String) {
  val spark: SparkSession = SparkSession.builder().appName("postProcess_" + app_name).enableHiveSupport().getOrCreate()
}
