/*
 * Lazily created singleton that forwards queued strings to a TCP server taken from the record
 * configuration, but only while recording is enabled. Building the instance starts a SocketThread.
 * That thread connects once, then loops forever, draining the synchronized list filled by
 * addListData and writing each entry as one line through sendData. The address, socket and writer
 * are created on first need and then reused. A failed resolve or connect leaves the field null, so
 * the next sendData call runs initSocket again.
 */
package com.ixnodor.agent.app.socket;

import com.ixnodor.agent.app.conf.ConfManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SocketClient {
    /**
     * Single shared instance, assigned once inside the double-checked lock in getInstance.
     */
    private static SocketClient socketClient=null;
    private Socket socket=null;
    private InetAddress addr=null;
    private BufferedReader reader=null;
    private PrintWriter writer=null;
    /**
     * Pending messages. Callers append through addListData and the sender thread consumes from
     * index 0, so messages are sent in the order they arrived.
     */
    private List<String> lists=Collections.synchronizedList(new ArrayList<String>());
    private SocketClient(){
        // The flag is read only at construction, so the sender thread exists only if recording was
        // on when the singleton was first requested.
        if(ConfManager.mrecord.isRecord){
            SocketThread socketThread=new SocketThread();
            try{
                Thread thread=new Thread(socketThread);
                thread.start();
            } catch(Exception e){
                e.printStackTrace();
            } catch(Error e){
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化socket
     */
    private void initSocket(){
        // Each step is skipped while its field is already set, so repeated calls share one address
        // and one connection.
        if(ConfManager.mrecord.isRecord){
            if(addr==null){
                try{
                    addr = InetAddress.getByName(ConfManager.mrecord.server_ip);
                }catch (UnknownHostException e){
                    e.printStackTrace();
                    addr = null;
                }
            }
            if(socket==null){
                try{
                    // A failed connect is caught and socket stays null, so sendData drops that
                    // message and the next call tries to connect again.
                    socket = new Socket(addr, ConfManager.mrecord.server_port);
                }catch (IOException e){
                    e.printStackTrace();
                    socket=null;
                }
            }

        }

    }

    /***
     * 实例化该类
     */
    public static SocketClient getInstance(){
        if(socketClient==null){
            synchronized (SocketClient.class){
                if(socketClient==null){
                    socketClient=new SocketClient();
                }
            }
        }
        return socketClient;
    }

    /**
     * Queues data only while recording is enabled; the result is false either way.
     */
    public boolean addListData(String data){
        if(ConfManager.mrecord.isRecord){
            lists.add(data);
        }
        return false;
    }

    /**
     * 发送数据
     */
    public void sendData(String data) {
        try{
            initSocket();// socket==null，先初始化socket
            if(socket!=null){
                if(writer==null){
                    // Built once per socket with auto-flush on, so every println is pushed to the
                    // stream at once.
                    writer=new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);// 连接:输出流
                }
                writer.println(data);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * 读取数据
     */
    public void readData(){
        try{
            initSocket();// socket==null，先初始化socket
            if(socket!=null){
                if(reader==null){
                    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));// 连接:输入流
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }


    class SocketThread implements Runnable {

        public SocketThread() {
        }

        @Override
        public void run() {
            initSocket();
            // The loop has no exit; it re-checks the flag and the list on every pass.
            while (true) {
                try {
                    if(ConfManager.mrecord.isRecord) {
                        // Each entry is read at index 0, sent, then removed. sendData catches its
                        // own exceptions, so an entry is removed even when it was not delivered.
                        while (lists.size() > 0) {
                            String data=lists.get(0).toString();
                            sendData(data);
                            lists.remove(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
