package net.drataro.network;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ClosedByInterruptException;

public class HTTPServer implements Runnable {
  static final String TAG = "HTTPServer";
  private static final boolean DBG = false;
  private int mPort = 5001;
  private String mHostName = null;
  private boolean mStop = false;
  private Thread mThread = null;
  /**
   * Static, so all instances share one listening socket and only one listens at a time.
   */
  private static ServerSocket sServerSocket = null;

  public HTTPServer(int port) {
    this.mPort = port;
  }

  public void start() {
    this.mStop = false;
    this.mThread = new Thread(this);
    this.mThread.start();
  }

  public void stop() {
    this.mStop = true;
    this.mThread.interrupt();
    this.mThread = null;
    // accept() does not return on an interrupt: closing the socket makes it throw, and run() ends.
    try {
      if (sServerSocket != null) {
        sServerSocket.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    // Wait until a previous server instance has released the shared socket
    while (sServerSocket != null) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // Stopped while waiting: binding now would hold the port with nothing left to accept or close it.
    if (mStop) {
      return;
    }

    Socket clientSocket = null;
    try {
      sServerSocket = new ServerSocket(this.mPort);
    } catch (IOException e) {
      e.printStackTrace();
    }
    while (!mStop && sServerSocket != null) {
      try {
        clientSocket = sServerSocket.accept();
        // Each connection gets its own thread so the accept loop keeps going.
        RequestHandler r = new RequestHandler(clientSocket);
        Thread thandler = new Thread(r);
        thandler.start();
      } catch (ClosedByInterruptException ce) {
        ce.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (OutOfMemoryError e) {
        e.printStackTrace();
      } finally {
        // Once stopped, or once stop() closed it and a restart cleared mStop, the shared socket is
        // closed and cleared; the null lets another instance's run leave its wait loop.
        if (sServerSocket != null && (mStop || sServerSocket.isClosed())) {
          try {
            sServerSocket.close();
            sServerSocket = null;
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }

  public String getURL() {
    return "http://" + mHostName + ":" + mPort;
  }

  public void setHost(String host) {
    this.mHostName = host;
  }

  public String getHost() {
    return this.mHostName;
  }

  public int getPort() {
    return this.mPort;
  }
}
