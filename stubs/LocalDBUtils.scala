// Stand-in for the Databricks runtime's dbutils, for runs off Databricks: the library's calls go through
// DBUtilsHolder.dbutils to the DBUtilsV1 set in DBUtilsHolder.dbutils0, which the runtime fills there
// and whatever starts a run fills here with LocalDBUtils.install(). Only the members the library calls
// do anything: fs.ls/rm/cp/put work on local disk (a DBFS path is that path on the local file system,
// a "file:" path the local file), and secrets.get reads the Java properties file named by the system
// property "dbutils.secrets.file", holding "<scope>/<key>=<secret>" lines.
package stubs

import java.io.{FileInputStream, FileNotFoundException}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path, Paths, StandardCopyOption, StandardOpenOption}
import java.util.Comparator
import java.util.Properties

import com.databricks.backend.daemon.dbutils.{FileInfo, MountInfo}
import com.databricks.dbutils_v1._
import org.apache.hadoop.fs.FileSystem

import scala.collection.JavaConverters._

object LocalDBUtils {
  def install(): Unit = DBUtilsHolder.dbutils0.set(new LocalDBUtils)
}

class LocalDBUtils extends DBUtilsV1 {
  val fs: DbfsUtils = new LocalFs
  val secrets: SecretUtils = new LocalSecrets
  val widgets: WidgetsUtils = null
  val meta: MetaUtils = null
  val notebook: NotebookUtils = null
  val preview: Preview = null
  val library: LibraryUtils = null
  val credentials: DatabricksCredentialUtils = null
  def help(): Unit = ???
  def help(moduleOrMethod: String): Unit = ???
}

class LocalFs extends DbfsUtils {
  private def local(path: String): Path = Paths.get(path.stripPrefix("file:"))

  def ls(dir: String): Seq[FileInfo] = {
    val p = local(dir)
    if (!Files.exists(p)) throw new FileNotFoundException(s"No such file or directory: $dir")
    val entries = if (Files.isDirectory(p)) Files.list(p).iterator.asScala.toList else List(p)
    // FileInfo's constructor is private to the runtime's package in Scala, public to the JVM
    val fileInfo = classOf[FileInfo].getConstructor(classOf[String], classOf[String], classOf[Long])
    entries.map(e => fileInfo.newInstance(e.toString, e.getFileName.toString, Long.box(Files.size(e))))
  }

  def rm(dir: String, recurse: Boolean): Boolean = {
    val p = local(dir)
    if (recurse) Files.walk(p).sorted(Comparator.reverseOrder[Path]).iterator.asScala.foreach(Files.delete)
    else Files.delete(p)
    true
  }

  def cp(from: String, to: String, recurse: Boolean): Boolean = {
    val target = local(to)
    Files.createDirectories(target.getParent)
    Files.copy(local(from), target, StandardCopyOption.REPLACE_EXISTING)
    true
  }

  def put(file: String, contents: String, overwrite: Boolean): Boolean = {
    val target = local(file)
    Files.createDirectories(target.getParent)
    if (overwrite) Files.write(target, contents.getBytes(UTF_8))
    else Files.write(target, contents.getBytes(UTF_8), StandardOpenOption.CREATE_NEW)
    true
  }

  def dbfs: FileSystem = ???
  def mkdirs(dir: String): Boolean = ???
  def mv(from: String, to: String, recurse: Boolean): Boolean = ???
  def head(file: String, maxBytes: Int): String = ???
  def cacheTable(tableName: String): Boolean = ???
  def uncacheTable(tableName: String): Boolean = ???
  def cacheFiles(files: String*): Boolean = ???
  def uncacheFiles(files: String*): Boolean = ???
  def mount(source: String, mountPoint: String, encryptionType: String, owner: String,
            extraConfigs: scala.collection.Map[String, String]): Boolean = ???
  def refreshMounts(): Boolean = ???
  def mounts(): Seq[MountInfo] = ???
  def unmount(mountPoint: String): Boolean = ???
  def help(): Unit = ???
  def help(moduleOrMethod: String): Unit = ???
}

class LocalSecrets extends SecretUtils {
  def get(scope: String, key: String): String = {
    val source = new Properties()
    val in = new FileInputStream(System.getProperty("dbutils.secrets.file"))
    try source.load(in) finally in.close()
    Option(source.getProperty(s"$scope/$key"))
      .getOrElse(throw new IllegalArgumentException(s"Secret does not exist with scope: $scope and key: $key"))
  }

  def getBytes(scope: String, key: String): Array[Byte] = ???
  def list(scope: String): Seq[SecretMetadata] = ???
  def listScopes(): Seq[SecretScope] = ???
  def help(): Unit = ???
  def help(moduleOrMethod: String): Unit = ???
}
