/*
 * HDFS stand-in for trying and testing HdfsConnector on a machine with no HDFS: Hadoop's own
 * MiniDFSCluster (a real NameNode and DataNode in one JVM), filled from a local folder.
 */
package ai.h2o.dai.connectors.stubs;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;

public final class HdfsStandIn {

  /** Starts the cluster with its NameNode on port (0 for a free one), copying folder to /NAME. */
  public static MiniDFSCluster start(int port, File folder) throws Exception {
    Configuration conf = new Configuration();
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("minidfs").toString());
    MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).nameNodePort(port).numDataNodes(1).build();
    cluster.waitActive();
    cluster.getFileSystem().copyFromLocalFile(new Path(folder.getAbsolutePath()), new Path("/" + folder.getName()));
    return cluster;
  }

  /** Arguments: the NameNode's port and the local folder to serve. */
  public static void main(String[] args) throws Exception {
    MiniDFSCluster cluster = start(Integer.parseInt(args[0]), new File(args[1]));
    Runtime.getRuntime().addShutdownHook(new Thread(cluster::shutdown));
    System.out.println(cluster.getURI() + "/" + new File(args[1]).getName() + "/");
    Thread.currentThread().join();
  }
}
