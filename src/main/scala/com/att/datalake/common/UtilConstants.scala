/*
 * String keys shared by the session code: JDBC_URL, USER_NAME and PASSWORD name both the entries
 * read from a properties file and the keys of the map GetMySQL passes around, while the APP_ID
 * through TENANT_ID group names the columns SetSparkConf reads. The remaining constants are plain
 * names kept here alongside them.
 */
package com.att.datalake.common
object UtilConstants {

  val JDBC_URL: String = "jdbcUrl"
  val USER_NAME: String ="user"
  val PASSWORD: String = "password"
  val STL_DBPP_ACCESS_CONFIG: String = "stl_config.DBPP_ACCESS_CONFIG"
  val STL_SPARK_PP_CONFIG: String = "stl_config.dbpp_app_config"

  /**
   * Column names in the config DataFrame; a name absent from that DataFrame makes SetSparkConf's
   * select fail and the job exit.
   */
  val APP_ID: String = "app_id"
  val STORAGE_ACCOUNT_NAME: String = "STORAGE_ACCOUNT_NAME"
  val CLIENT_ID: String = "SP_CLIENT_ID"
  val SCOPE_NAME: String = "SCOPE_NAME"
  val SCOPE_KEY: String = "SCOPE_SECRET_KEY"
  val TENANT_ID: String = "SP_TENANT_ID"

  val JOB_NM_COL: String = "proc_id"
  val SYS_PROP_JOB_NAME: String = "jobName"
  val SYS_PROP_APPID: String = "appId"
  val SYS_LOG_TIMER: String = "logTimer"
  val SYS_LOCAL_LOG: String = "localLogFile"
  val SYS_PROP_PrevLog_Time: String = "prevLogTime"
  val SYS_PROP_CustomLogger: String = "customLogger"
  //TWS parameters
  val SYS_PROP_TWS_JOB_NAME: String = "twsJobName"
  val SYS_PROP_TWS_SCH_NAME: String = "twsScheduleName"
  val SYS_PROP_JOB_START_TIME: String = "jobStartTime"
  val SYS_PROP_DB_CLUSTER_job_id:String="DBclusterJobId"
  val SYS_PROP_DB_CLUSTER_run_id:String="DBclusterRunId"
  val SYS_PROP_DB_CLUSTER_ID="DBclusterID"

}
