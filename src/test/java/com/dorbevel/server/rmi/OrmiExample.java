package com.dorbevel.server.rmi;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The README example: starts the stand-in ORMI server (stubs/) on a loopback port with one user
 * and one bound object, then logs in, looks the object up, makes two calls and prints the results.
 */
public class OrmiExample
{
  public interface Greeter
    extends Remote
  {
    String greet(String name) throws RemoteException;

    int add(int a, int b) throws RemoteException;
  }

  static class GreeterImpl
    implements Greeter
  {
    public String greet(String name)
    {
      return "Hello, " + name + ", from the server";
    }

    public int add(int a, int b)
    {
      return a + b;
    }
  }

  public static void main(String[] args) throws Exception
  {
    // Port 0 takes any free port, and binding to loopback keeps the server off other interfaces.
    StandInOrmiServer server = new StandInOrmiServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    // The context below logs in with this same user and password; other credentials are refused.
    server.addUser("admin", "welcome");
    server.bind("Greeter", new GreeterImpl());
    server.start();

    RMIClientContext context = new RMIClientContext("ormi://127.0.0.1:" + server.getPort() + "/example", "admin", "welcome");
    Greeter greeter = (Greeter) context.lookup("Greeter");
    System.out.println(greeter.greet("world"));
    System.out.println("2 + 3 = " + greeter.add(2, 3));
    // Stopped only after both calls, which need the live connection.
    server.stop();
  }
}
