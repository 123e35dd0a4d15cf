/*
 * Accepts TCP connections, reads newline-delimited JSON messages from each client, and appends one
 * record per message (sender address, timestamp, hashtags) to a shared log file. The accept loop
 * in start hands each socket to a ServerThread on a cached pool. Each ServerThread parses lines
 * and queues a Logger on its own single-thread executor, so one client's records keep arrival
 * order. Loggers from all clients share a static lock around the file.
 */
package server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("resource")
public class TCPServer {
    private ServerSocket server;

    public static void main(String[] args) throws Exception { 
        TCPServer app = new TCPServer();
        app.start();
    }

    private final String logPath = "/data/logs/";

    public TCPServer() throws Exception {
        // Listens on port 2345 at the address returned by getLocalHost, not on every interface,
        // with a pending-connection backlog of 1.
        this.server = new ServerSocket(2345,1, InetAddress.getLocalHost());
        System.out.println("\r\nRunning Server: " + 
                "Host=" + getSocketAddress().getHostAddress() + 
				" Port=" + getPort() +
				" Hostname=" + getSocketAddress().getHostName() );
    }

    void start() throws IOException{
        // The loop never exits, so start returns only by an IOException from accept; the cached
        // pool gives each concurrent client a thread.
        ExecutorService executor = Executors.newCachedThreadPool();
        while(true){
            Socket client = server.accept();

            System.out.println("\r\nNew connection from " + client.getInetAddress().getHostAddress());
            executor.execute(new ServerThread(client));
        }
    }


    public InetAddress getSocketAddress() {
        return this.server.getInetAddress();
    }

    public int getPort() {
        return this.server.getLocalPort();
    }

    private class ServerThread implements Runnable {
        private Socket client;

        public ServerThread(Socket socket) {
            this.client = socket;
        }

        @Override
        public void run() {
            // The socket is closed however listen() ends.
            try (Socket socket = this.client) {
                listen();
            } catch (IOException | ParseException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        void listen() throws IOException, ParseException{
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));            
            // Logging runs off the reading thread, while one worker keeps this client's records in
            // order.
            ExecutorService executor = Executors.newSingleThreadExecutor();

            try {
                while (true) {   
                    // readLine waits for a line and gives null once the client has closed.
                    String data = in.readLine();
                    if (data == null) {break;}
                    // A line that is not valid JSON throws ParseException, which ends this
                    // client's connection through run.
                    JSONObject obj = (JSONObject) new JSONParser().parse(data);  //parsing received data from String to JSON Object
                    // String.valueOf turns a missing key into "null", so Long.parseLong throws
                    // NumberFormatException; both 42 and "42" parse to 42.
                    long timestamp = Long.parseLong(String.valueOf(obj.get("timestamp")));  //getting timestamp from received message
                    // the parser delivers JSON arrays as JSONArray, not as String[]
                    JSONArray hashtagList = (JSONArray) obj.get("hashtags");
                    String[] hashtags = null;
                    if (hashtagList != null) {
                        hashtags = new String[hashtagList.size()];
                        for (int i = 0; i < hashtags.length; i++) {
                            hashtags[i] = String.valueOf(hashtagList.get(i));
                        }
                    }
                    System.out.println("Message from " + client.getInetAddress().getHostAddress() + ": " + data);
                    executor.execute(new Logger(hashtags, timestamp, client.getInetAddress().getHostAddress()));
                }
            } finally {
                // Records already queued are still written before the thread ends.
                executor.shutdown();
            }
        }
    }

    class Logger implements Runnable{
        /**
         * Static, so Loggers for every client share it, and the exists check, create and append
         * run as one step.
         */
        private static Object lock = new Object();
        private String[] hashtags;
        private long timestamp;
        private String senderAddress;

        Logger(String[] hashtags, long timestamp, String senderAddress){
            this.hashtags = hashtags;
            this.timestamp = timestamp;
            this.senderAddress = senderAddress;
        }

        @Override
        public void run(){
            log();
        }

        void log(){     
            try{               
                File file =new File(logPath + "slogs.txt");  
                synchronized(lock){
                    boolean exists = file.exists();
                    if(!exists)
                        file.createNewFile();    
                
                    // Opened in append mode so earlier records are kept.
                    FileWriter fw = new FileWriter(file, true);
                    try (BufferedWriter bw = new BufferedWriter(fw)) {
                
                        // The separator goes before each record except the first, so the file has
                        // no trailing newline.
                        if (exists) {bw.newLine();} 
                
                        String hashtagsString = "";
                        // A message without hashtags (null) logs none.
                        if (hashtags != null)
                            for(String s :hashtags){
                                // Each tag gets a trailing space: ["a","b"] becomes "a b ".
                                hashtagsString += s + ' ';
                            }
    
                        bw.write("From " + senderAddress + " Time "+ timestamp + " Hashtags: " + hashtagsString);
                    }
                }                
            } catch (IOException e){                
                e.printStackTrace();
            }
        }
    }
}
