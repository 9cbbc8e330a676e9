package kd.bos.service.invoke.endpoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's RPC between nodes: one call is one TCP connection with Java
 * serialization. The caller sends the class name, the method name and the arguments; the node's
 * listener (started by the host with listen) finds the method by name and argument count, runs it,
 * static or on a new instance, and sends back its result, or the exception, which the caller
 * throws.
 */
public class EndPointInvokeServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(EndPointInvokeServiceHelper.class);

    public static Object invoke(String ip, int port, String className, String methodName, Object[] args) {
        Object result;
        boolean success;
        try (Socket socket = new Socket(ip, port)) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(className);
            out.writeObject(methodName);
            out.writeObject(args);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            success = in.readBoolean();
            result = in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("invokeError," + ip + ":" + port + "," + className + "#" + methodName, e);
        }
        if (!success) {
            throw new IllegalStateException("remoteError," + ip + ":" + port + "," + className + "#" + methodName, (Throwable) result);
        }
        return result;
    }

    /**
     * Starts this node's listener on a loopback port (0 takes a free one). Closing the returned
     * socket stops it.
     */
    public static ServerSocket listen(int port) throws IOException {
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket), "endPointServe_" + serverSocket.getLocalPort()).start();
                } catch (IOException e) {
                    LOGGER.debug("endPointListenerClosed,port:{}", serverSocket.getLocalPort());
                }
            }
        }, "endPointListener_" + serverSocket.getLocalPort()).start();
        return serverSocket;
    }

    private static void serve(Socket socket) {
        try (Socket tempSocket = socket) {
            ObjectInputStream in = new ObjectInputStream(tempSocket.getInputStream());
            String className = (String) in.readObject();
            String methodName = (String) in.readObject();
            Object[] args = (Object[]) in.readObject();
            boolean success = true;
            Object result;
            try {
                result = call(className, methodName, args);
            } catch (Exception e) {
                success = false;
                result = e instanceof InvocationTargetException ? e.getCause() : e;
            }
            ObjectOutputStream out = new ObjectOutputStream(tempSocket.getOutputStream());
            out.writeBoolean(success);
            out.writeObject(result);
            out.flush();
        } catch (Exception e) {
            LOGGER.error("endPointServeError", e);
        }
    }

    private static Object call(String className, String methodName, Object[] args) throws Exception {
        Class<?> clazz = Class.forName(className);
        for (Method tempMethod : clazz.getMethods()) {
            if (tempMethod.getName().equals(methodName) && tempMethod.getParameterCount() == args.length) {
                Object target = Modifier.isStatic(tempMethod.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
                return tempMethod.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(className + "#" + methodName);
    }
}
