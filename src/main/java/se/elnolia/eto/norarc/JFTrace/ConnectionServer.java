package se.elnolia.eto.norarc.JFTrace;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class ConnectionServer {

 // Creates SwingWorker threads that start a server listening for a 
 // call and hand the accepted socket over to the trace log.

 byte[] inbuf = new byte[200];
 /**
  * Kept open across calls and replaced only when a different port number is asked for, so repeated
  * calls on the same port reuse one server socket.
  */
 ServerSocket servsocket = null;
 int portno = 0;
 TraceGUI parentFrame;
 Socket socket = null;
 TraceLog trLog = null;
 boolean doListenForConnection = true;
 
 public ConnectionServer(TraceGUI parentFrame) {
 
  this.parentFrame = parentFrame;
 }

 // Outer part: Check if server is set up, and start the inner part 
 // in a SwingWorker thread. Stores the trace log argument.
 public void listenForConnection(final TraceLog trLog, Integer portnumber) {

  // The SwingWorker thread that listens for connections 
  SwingWorker connectionRouter  = new SwingWorker() {

   public Object construct() { // ConnectionRouter
   
    addLog("ConnectionRouter starting ...");
    // accept() blocks inside this second worker; get() below waits for its result, which is null
    // if accept failed.
    final SocketListener socketlistener = new SocketListener(ConnectionServer.this);
    socketlistener.start(); 
    
    // get() waits for the listener's result
    socket = (Socket)socketlistener.get();
   
    addLog("Got socket connection.");
    if (socket != null) {
     try {
      new DataInputStream(socket.getInputStream());
      // Hands the socket to the trace log passed to this call, not the trLog field.
      trLog.setInputSocket(socket);
     } 

     catch(IOException ioe) {
      addLog("IOException(DataStream):" + ioe);
     }

    }

    else {
     addLog("Null socket returned");
    }
    return "Finished"; 
    }
  };

  // Outer part
  this.trLog = trLog;

  // Set up a new server if the port number is changed.
  if (portnumber != portno && servsocket != null) {
   // The old server is closed before the new port is bound. A BindException logs, leaves
   // servsocket closed and forgets the port, so the next call binds again; other socket errors
   // end the program.
   try {
    servsocket.close();
    portno = portnumber;
    servsocket = new ServerSocket(portno);
    addLog("Server started:" + servsocket);
   }

   catch(BindException e) {
    addLog("BindException: Port number " + portno + " in use" + e);
    portno = 0;
    }

   catch(SocketException e) {
    addLog("SocketException (ServerSocket):" + e);
    System.exit(1);
    }

   catch(IOException ioe) {
    addLog("IOException (ServerSocket):" + ioe);
    System.exit(1);
    }

  }

  else if (servsocket == null) {
   // First call: any failure to bind ends the program.
   try {
    portno = portnumber;
    servsocket = new ServerSocket(portno);
    addLog("Server started:" + servsocket);
   }
    
   catch(IOException ioe) {
    addLog("IOException (*ServerSocket):" + ioe);
    System.exit(1);
    }

  }

  // Started last, so the listener finds the server socket set up above.
  connectionRouter.start();
 }

 public void addLog(String s) {
  System.out.println(s);
 }
 
 static class SocketListener extends SwingWorker{
  private final ConnectionServer server;

  SocketListener(ConnectionServer server){
   this.server = server;
  }
  // Listening part
  public Object construct() { // SocketListener
   try { 
    server.addLog("Socket listener started.");
    // Blocks until a client connects; the socket is also stored on the server.
    server.socket = server.servsocket.accept();
    server.addLog("Client connected:" + server.socket);
    return server.socket; // connection established, return the new socket.
   }
   catch(IOException ioe) {
    server.addLog("IOException (Socket):" + ioe);
   }
   return null;
  }

  public void finished() {
   server.addLog("Socketlistener finished.");
  }
 }
}
