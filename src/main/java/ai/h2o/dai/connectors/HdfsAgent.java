/*
 * Serves the HDFS commands sent by the connector loop: "ls" replies at once with a listing, while
 * "cp" starts a background thread that copies a file, or the top-level files of a folder, to a
 * local path and replies success before the copy ends. Both commands first build a Hadoop
 * Configuration via getConf and then a FileSystem via getFileSystem, whose login path depends on
 * the Auth value. During a copy, createProgressFile writes a JSON status file under
 * tmpFolderPath/key, and downloadFileInStream keeps adding byte counts to it through
 * updateProgressFile; a failure in the copy thread reaches the client as a separate error reply.
 */
package ai.h2o.dai.connectors;

import ai.h2o.dai.connectors.HdfsConnector.Auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of commands tailored for a given file system
 */
class HdfsAgent implements Agent {
  static final Logger logger = LoggerFactory.getLogger(HdfsAgent.class);

  private final CommLink commLink;
  /**
   * Configuration built by getConf and reused by later calls on this agent, including the copy
   * thread's; it is set only when a non-blank path was given.
   */
  private Configuration hdfsConf = null;

  HdfsAgent(CommLink commLink) {
    this.commLink = commLink;
  }

  @Override
  public void execute(String command, HashMap<String, String> params) throws IOException {
    String coreSiteXMLPath = params.get("coreSiteXmlPath");
    String keyTabPath = params.get("keyTabPath");
    String argAuthType = params.get("authType");
    String user = params.get("user");
    String appUser = params.get("appUser");
    String src = params.get("srcPath");
    String dst = params.get("dstPath");
    // A missing key or tmpFolderPath becomes an empty string, while the other values stay null
    // when absent.
    String key = params.containsKey("key") ? params.get("key") : "";
    String tmpFolderPath = params.containsKey("tmpFolderPath") ? params.get("tmpFolderPath") : "";
    // A missing authType makes toLowerCase throw before the try below, so that exception goes to
    // the caller; unknown text maps to NOAUTH.
    Auth authType = Auth.getFileSystemType(argAuthType);

    try {
      switch (command) {

        case "ls":
          logger.debug("Executing ls: src=" + src);
          ArrayList<Map<String, String>> fileList = ls(src, authType, user, appUser, coreSiteXMLPath, keyTabPath);
          Map<String, Object> payload = new HashMap<>();
          payload.put("fileList", fileList);
          commLink.printResponse(commLink.getPayload(true, null, payload));
          break;
        case "cp":
          logger.debug(String.format("Executing cp: src=%s dst=%s", src, dst));
          // The copy runs on its own thread, so its failures never reach the catches of this
          // method; they are sent as a later error reply, after the success reply below.
          Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
              try {
                copyToLocal(src, dst, authType, user, appUser, coreSiteXMLPath, keyTabPath, key, tmpFolderPath);
              }catch(Exception e){
                commLink.printError(e);
              }
            }
          });
          thread.start();
          // Success here means only that the copy was started; progress is tracked in the status
          // file.
          commLink.printResponse(commLink.getPayload(true, null, null));
          break;
        default:
          // This is caught by the generic catch below, so an unknown command is reported with the
          // HDFS configuration message.
          throw new IllegalArgumentException("Command `" + command + "` not supported!");
      }
    } catch(FileNotFoundException e) {
      commLink.printError("Unable to locate file in the location, please check your URL",e);
    }catch(UnknownHostException e) {
      commLink.printError("Unable to reach URL, please check your HDFS file path or connectivity",e);
    } catch (Exception e) {
      // A failure to get the file system, such as a bad configuration or login, arrives here with
      // its own type.
      commLink.printError("Unable to reach HDFS, please check your HDFS configuration. If you are running in container, please, make sure that user has an entry in /etc/passwd.", e);
    }
  }

  /**
   * Return a list of object names in form of a map.
   * name - is a string
   * type - is a character
   * size - is the string
   *
   * @param path    URI of location (cannot be wildcard expression)
   */
  public ArrayList<Map<String, String>> ls(String path, Auth authType, String user, String appUser, String coreSiteXMLPath, String keyTabPath) throws IOException {
    ArrayList<Map<String, String>> fileList = new ArrayList<>();
    logger.debug("Attempting to get file system");
    // getFileSystem takes appUser before user, the reverse of this method's parameter order, so
    // the two are swapped here.
    FileSystem fs = getFileSystem(path, authType, appUser, user, coreSiteXMLPath, keyTabPath);
    logger.debug("Attempting to query hdfs with ls");
    // Appends "*" as a glob, so "/data/" lists the folder's children while "/data/a" matches every
    // sibling starting with "a", such as "/data/a.csv" and "/data/abc/".
    FileStatus[] status = fs.globStatus(new Path(path + "*"));
    logger.debug("HDFS query successful");
    for (FileStatus statusInstance : status) {
      Map<String, String> file = new HashMap<>();
      String fileType;
      // Directory names end in "/"; size is the length the FileStatus reports, for a directory
      // too.
      if (statusInstance.isDirectory()) {
        fileType = "d";
        file.put("name", statusInstance.getPath().toString() + "/");
      } else {
        fileType = "f";
        file.put("name", statusInstance.getPath().toString());
      }
      file.put("type", fileType);
      file.put("size", Long.toString(statusInstance.getLen()));
      fileList.add(file);
    }
    return fileList;
  }

  /**
   * Uses whatever login the process already holds, with no login call here; the body is the same
   * as getFileSystemWithoutAuth.
   */
  public FileSystem getFileSystemWithPrincipal(Configuration conf, String path) throws IOException {
    return FileSystem.get(URI.create(path), conf);
  }

  /**
   * Logs the whole process in as principalUser from the keytab; UserGroupInformation keeps this
   * login in static state, so it persists for later commands in the process.
   */
  public FileSystem getFileSystemWithKeyTab(Configuration conf, String path, String principalUser, String keyTabPath) throws IOException {
    UserGroupInformation.setConfiguration(conf);
    UserGroupInformation.loginUserFromKeytab(principalUser, keyTabPath);
    return FileSystem.get(URI.create(path), conf);
  }

  /**
   * With both a keytab and an app principal, logs in from the keytab and, if runAsUser is set,
   * replaces the login user with a proxy of runAsUser backed by that login. Without them, a
   * non-empty runAsUser becomes a remote user with no credentials. Either way FileSystem.get then
   * acts as the resulting login user.
   */
  public FileSystem getFileSystemWithImpersonation(Configuration conf, String path, String appPrincipal, String runAsUser, String keyTabPath) throws IOException {
    logger.debug("hdfs conf=" + conf);
    logger.debug("hdfs conf[hadoop.security.authentication]=" + conf.get("hadoop.security.authentication"));
    UserGroupInformation.setConfiguration(conf);
    if (!isEmpty(keyTabPath) && !isEmpty(appPrincipal)) {
      logger.debug("login from keytab as user=" + appPrincipal);
      UserGroupInformation.loginUserFromKeytab(appPrincipal, keyTabPath);
      if (!isEmpty(runAsUser)) {
        logger.debug("impersonation as user=" + runAsUser);
        logger.debug("impersonation[UserGroupInformation.isSecurityEnabled()]=" + UserGroupInformation.isSecurityEnabled());
        UserGroupInformation currentEffUser = UserGroupInformation.getLoginUser();
        UserGroupInformation proxyUser = UserGroupInformation.createProxyUser(runAsUser, currentEffUser);
        UserGroupInformation.setLoginUser(proxyUser);
      }
    } else {
      if (!isEmpty(runAsUser)) {
        UserGroupInformation.setLoginUser(UserGroupInformation.createRemoteUser(runAsUser));
      }
    }
    logger.debug("creating filesystem");
    return FileSystem.get(URI.create(path), conf);
  }

  public FileSystem getFileSystemWithoutAuth(Configuration conf, String path) throws IOException {
    return FileSystem.get(URI.create(path), conf);
  }

  /**
   * Logs and rethrows the failure when a file system cannot be obtained, so callers report its
   * cause.
   */
  public FileSystem getFileSystem(String path, Auth authType, String appUser, String user, String coreSiteXMLPath, String keyTabPath) throws IOException {
    try {
      Configuration conf = getConf(coreSiteXMLPath);
      // KEYTAB logs in as appUser; KEYTAB_WITH_IMPERSONATION logs in as appUser and acts as user.
      switch (authType) {
        case PRINCIPAL:
          return getFileSystemWithPrincipal(conf, path);
        case KEYTAB:
          return getFileSystemWithKeyTab(conf, path, appUser, keyTabPath);
        case KEYTAB_WITH_IMPERSONATION:
          return getFileSystemWithImpersonation(conf, path, appUser, user, keyTabPath);
        case NOAUTH:
          return getFileSystemWithoutAuth(conf, path);
      }
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      throw e;
    }
    return null;
  }

  /**
   * Returns the cached Configuration when one exists, so the path argument is ignored after the
   * first non-blank call on this agent. A file path adds that file as a resource, a folder adds
   * its core-site.xml and hdfs-site.xml, and a path that is neither adds nothing but is still
   * cached.
   */
  private Configuration getConf(String configurationFolderPath) {
    if (hdfsConf != null) {
      return hdfsConf;
    }
    Configuration conf = new Configuration();
    // A missing coreSiteXmlPath makes trim throw here; a blank one gives a fresh Configuration
    // that is not cached.
    if (configurationFolderPath.trim().equals("")) {
      return conf;
    }
    File confFile = new File(configurationFolderPath.trim());
    Path confPath = new Path(configurationFolderPath);
    if (confFile.isFile()) {
      conf.addResource(confPath);
    }
    if (confFile.isDirectory()) {
      conf.addResource(new Path(confPath, "core-site.xml"));
      conf.addResource(new Path(confPath, "hdfs-site.xml"));
    }
    hdfsConf = conf;
    return conf;
  }

  /**
   * Writes the progress file before any byte is read, so its list of sizes is fixed from the
   * start. A single file is streamed to dst itself; for a folder each listed entry goes to dst
   * plus its base name, and downloadFileInStream skips subfolders, so only top-level files are
   * copied. Returns true or throws.
   */
  public Boolean copyToLocal(String src, String dst, Auth authType, String user, String appUser, String coreSiteXMLPath, String keyTabPath, String key, String tmpFolderPath) throws IOException {
    logger.debug(String.format("Getting a file system for auth type %s", authType.toString()));
    FileSystem fs = getFileSystem(src, authType, appUser, user, coreSiteXMLPath, keyTabPath);
    logger.debug("File system handle received, now querying hdfs");
    Path pathSrc = new Path(src);
    java.nio.file.Path pathDst = Paths.get(dst);
    logger.debug("Creating a progress file");
    createProgressFile(fs, src, dst, authType, user, appUser, coreSiteXMLPath, keyTabPath, key, tmpFolderPath);
    if (fs.isFile(pathSrc)) {
      if (fs.exists(pathSrc)) {
        downloadFileInStream(fs, src, pathDst, key, tmpFolderPath);
      } else {
        throw new FileNotFoundException("Unable to locate file `" + src + "`, please check your URL!");
      }
    } else if (fs.isDirectory(pathSrc)) {
      // Lists the folder's children, also when src has no trailing "/".
      ArrayList<Map<String, String>> fileList = ls(src.endsWith("/") ? src : src + "/", authType, user, appUser, coreSiteXMLPath, keyTabPath);
      for (Map<String, String> file : fileList) {
        String fileName = file.get("name");
        if (fs.exists(new Path(fileName))) {
          File fo = new File(fileName);
          java.nio.file.Path localFilePath = Paths.get(dst, fo.getName());
          downloadFileInStream(fs, fileName, localFilePath, key, tmpFolderPath);
        }
      }
    } else {
      throw new FileNotFoundException("Unable to locate file `" + src + "`, please check your URL!");
    }
    return true;
  }

  /**
   * Writes a JSON object holding the request values, Completion 0, totalCurrFileSize 0,
   * totalFileSize and one listFileStatus entry per listed source with curFileSize 0;
   * updateProgressFile matches entries by their src text. The file is overwritten, not appended,
   * and a path that is neither file nor folder gets no sizes or list.
   */
  private void createProgressFile(FileSystem fs, String src, String dst, Auth authType, String user, String appUser, String coreSiteXMLPath, String keyTabPath, String key, String tmpFolderPath) throws IOException {
    Path pathSrc = new Path(src);
    Gson gson = new GsonBuilder().create();
    ArrayList<Map<String, Object>> listFileStatus = new ArrayList<>();
    Map<String, Object> progressObject = new HashMap<>();
    // Status file path is tmpFolderPath/key/key_download_status.tmp, e.g. tmpFolderPath /tmp and
    // key job1 give /tmp/job1/job1_download_status.tmp; createNewFile does not make the key
    // folder, so it must already exist.
    String statsFilePath = Paths.get(tmpFolderPath, key, key + "_download_status.tmp").toString();
    Long totalFileSize = 0L;
    File statsFile = new File(statsFilePath);
    if (!statsFile.exists()) {
      statsFile.createNewFile();
    }
    try(FileWriter statusFileWriter = new FileWriter(statsFile)) {
      progressObject.put("src", src);
      progressObject.put("dst", dst);
      progressObject.put("authTpe", authType.toString());
      progressObject.put("user", user);
      progressObject.put("appUser", appUser);
      progressObject.put("coreSiteXMLPath", coreSiteXMLPath);
      progressObject.put("keyTabPath", keyTabPath);
      progressObject.put("key", key);
      progressObject.put("Completion", 0);

      if (fs.isFile(pathSrc)) {
        Long fileSize = fs.getFileStatus(pathSrc).getLen();
        progressObject.put("totalFileSize", fileSize);
        progressObject.put("totalCurrFileSize", 0L);
        Map<String, Object> fileStatus = new HashMap<>();
        fileStatus.put("src", src);
        fileStatus.put("fileSize", fileSize);
        fileStatus.put("curFileSize", 0L);
        listFileStatus.add(fileStatus);
        progressObject.put("listFileStatus", listFileStatus);
      } else if (fs.isDirectory(pathSrc)) {
        ArrayList<Map<String, String>> fileList = ls(src.endsWith("/") ? src : src + "/", authType, user, appUser, coreSiteXMLPath, keyTabPath);
        for (Map<String, String> file : fileList) {
          Long fileSize = fs.getFileStatus(new Path(file.get("name"))).getLen();
          // Sizes are summed over all listed entries, e.g. files of 100 and 250 bytes give
          // totalFileSize 350; subfolders add their reported length too.
          totalFileSize += fileSize;
          Map<String, Object> fileStatus = new HashMap<>();
          fileStatus.put("src", file.get("name"));
          fileStatus.put("fileSize", fileSize);
          fileStatus.put("curFileSize", 0L);
          listFileStatus.add(fileStatus);
        }
        progressObject.put("totalFileSize", totalFileSize);
        progressObject.put("totalCurrFileSize", 0L);
        progressObject.put("listFileStatus", listFileStatus);
      }
      if (!statsFile.exists()) {
        statsFile.createNewFile();
      }
      String stringJson = gson.toJson(progressObject);
      statusFileWriter.write(stringJson);
    }catch(IOException e){
      // Any write failure is rethrown with only the path in its message.
      throw new IOException("IO Exception when creating progress file in path: " + statsFilePath);
    }
  }

  /**
   * Reads the whole status file, adds currFileSize to the matching entry's curFileSize and to
   * totalCurrFileSize, and rewrites the file. currFileSize is a delta, not a running total: calls
   * with 1000 and then 500 leave curFileSize at 1500. Gson reads JSON numbers in an Object map as
   * Double, hence the Number casts.
   */
  private void updateProgressFile(String key, String src, String tmpFolderPath, Long currFileSize) throws IOException{
    FileWriter statusFileWriter = null;
    Gson gson = new Gson();
    String statsFilePath = Paths.get(tmpFolderPath, key, key + "_download_status.tmp").toString();
    try {
      File statsFile = new File(statsFilePath);
      byte[] encoded = Files.readAllBytes(Paths.get(statsFilePath));
      String progressText = new String(encoded);
      Map<String, Object> progressObj = gson.fromJson(progressText, new TypeToken<HashMap<String, Object>>() {
      }.getType());
      Long totalCurrFileSize = ((Number) progressObj.get("totalCurrFileSize")).longValue();
      ArrayList listFileStatus = (ArrayList) progressObj.get("listFileStatus");
      for (Object fileStatusObj : listFileStatus) {
        Map<String, Object> fileStatus = (Map) fileStatusObj;
        // An src with no matching entry changes only totalCurrFileSize.
        if (fileStatus.get("src").toString().equals(src)) {
          fileStatus.put("curFileSize", ((Number) fileStatus.get("curFileSize")).longValue() + currFileSize);
          listFileStatus.set(listFileStatus.indexOf(fileStatusObj), fileStatus);
        }
      }
      Long newCurrFileSize = totalCurrFileSize + currFileSize;
      progressObj.put("totalCurrFileSize", newCurrFileSize);
      progressObj.put("listFileStatus", listFileStatus);
      statusFileWriter = new FileWriter(statsFile);
      statusFileWriter.write(gson.toJson(progressObj));
    } catch (IOException e) {
      throw new IOException("IO Exception when creating progress file in path: " + statsFilePath);
    } finally {
      if (statusFileWriter != null) {
        statusFileWriter.close();
      }
    }
  }

  /**
   * Streams the file in 1 KB reads into dstPath, replacing any existing local file, and reports
   * progress once at least 500 ms have passed since the last report, with the bytes read since
   * then, plus a final report for the remainder. A source that is not a file is skipped with no
   * output.
   */
  private void downloadFileInStream(FileSystem fs, String src, java.nio.file.Path dstPath, String key, String tmpFolderPath) throws IOException {
    Path srcPath = new Path(src);
    OutputStream fso = null;
    Long bytesDownloaded = 0L;
    byte[] buf = new byte[1024];
    int len;
    if (fs.isFile(srcPath)) {
      try (FSDataInputStream inputStream = fs.open(srcPath)) {
        fso = new BufferedOutputStream(new FileOutputStream(dstPath.toString()));
        long writeOutProgressTime = System.currentTimeMillis();
        while ((len = inputStream.read(buf)) != -1) {
          bytesDownloaded += len;
          fso.write(buf, 0, len);
          // E.g. if 3072 bytes were read by the first 500 ms, 3072 is reported and the count
          // restarts at 0.
          if ((System.currentTimeMillis() - writeOutProgressTime) >= 500) {
            writeOutProgressTime = System.currentTimeMillis();
            updateProgressFile(key, src, tmpFolderPath, bytesDownloaded);
            bytesDownloaded = 0L;
          }
        }
        fso.flush();
        // This final report may be 0 when the last read came just after a report.
        updateProgressFile(key, src, tmpFolderPath, bytesDownloaded);
      } catch (IOException e) {
        // Wraps failures, including those from updateProgressFile, with both paths and the
        // original message.
        throw new IOException("Exception when downloading file: " + srcPath.toString() + " to " + dstPath.toString() +" : Exception Message: " +e.getMessage(), e);
      } finally {
        if (fso != null) {
          fso.close();
        }
      }
    }
  }

  /**
   * Null or whitespace-only strings count as empty.
   */
  private static boolean isEmpty(String s) {
    return s == null || "".equals(s.trim());
  }
}
