package ai.h2o.dai.connectors;

import java.io.IOException;

/**
 * The kdb+ IPC client of com.kx:javakdb, made AutoCloseable so KdbAgent can open it in
 * try-with-resources.
 */
class c extends com.kx.c implements AutoCloseable {

	c(String host, int port) throws KException, IOException {
		super(host, port);
	}

	c(String host, int port, String usernamePassword) throws KException, IOException {
		super(host, port, usernamePassword);
	}
}
