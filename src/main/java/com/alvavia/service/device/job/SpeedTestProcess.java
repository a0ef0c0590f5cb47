/*
 * Runs a speed-test command, either locally through Runtime.exec or on a remote host over an SSH
 * session, and turns the matching lines of its standard output into per-stream bandwidth and
 * jitter measurements. The caller starts the thread. run() wires up readers for stdout and stderr,
 * drains stderr on a second thread, waits briefly for output and then calls consumer.onStart. It
 * then passes each output line to handleLine and to the consumer's log, and ends by calling
 * shutdown. Parsed measurements are kept in a vector of StreamResult, one per stream id, and are
 * also pushed to the TestConsumer as they arrive. shutdown can be reached from run's finally block
 * and from outside callers, so it is synchronized; it tears down the SSH session or the local
 * process, whichever exists.
 */
package com.alvavia.service.device.job;

import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class SpeedTestProcess extends Thread 
{
    private String command;
    private String host;
    private int port;
    /**
     * Set in run. Over SSH they read from pipes that the remote command writes into; locally they
     * wrap the process streams. The closer thread in shutdown closes them and sets them to null.
     */
    private BufferedReader stdout, stderr;
    private TestConsumer consumer;    
    /**
     * Only the five-argument constructor sets this to true, which makes run open an SSH session
     * instead of starting a local process.
     */
    private boolean useSsh = false;
    private Session session;
    private SshDeviceConnector.IdentitySource iSource;
    /**
     * Becomes true only after stdout reaches end of stream and the stderr reader has been joined.
     * shutdown reads it to decide whether to run an extra command on the session before
     * disconnecting.
     */
    private boolean finished = false;
    
    
    private Process process;
    /**
     * Holds one StreamResult per stream id, in the order the ids were first seen. handleLine
     * searches it linearly and appends ids it has not seen yet.
     */
    private Vector<StreamResult> results;
    
    /**
     * The SSH case is handled on the caller's thread. The local case is handed to a daemon closer
     * thread, so a call from run's finally does not wait for the process to exit here.
     * consumer.onStop fires right after disconnect for SSH, but only after waitFor returns for a
     * local process. session is set to null, so a repeated call skips the SSH branch.
     */
    public synchronized void shutdown()
    {
        if (session != null)
        {
            try 
            {
                // When the command did not reach the normal end of run, another command is sent on
                // the same session first. Its failure is only printed, so disconnect and onStop
                // still happen.
                if (!finished)
                {
                    SshDeviceConnector.execCommand(session, unnamed.a.a(""), null, null, 0);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            session.disconnect();
            session = null;
            consumer.onStop();
        }
        if (process != null)
        {
            Thread closer = new Thread()
            {
                @Override
                public void run() 
                {
                    // Returns early when the process field has already been cleared, for example
                    // by an earlier closer thread.
                    if (process == null)
                    {
                        return;
                    }
                    // The process is destroyed before its streams are closed, so that reads
                    // blocked in run's loop or in the stderr reader end and their loops exit.
                    process.destroy();
                    try 
                    {
                        process.getInputStream().close();
                    }
                    catch (Exception e) {}
                    try 
                    {
                        process.getOutputStream().close();
                    }
                    catch (Exception e) {}
                    try 
                    {
                        process.getErrorStream().close();
                    }
                    catch (Exception e) {}
                    if (stdout != null)
                    {
                        try 
                        {
                            stdout.close();
                        }
                        catch (Exception e) {}
                        finally
                        {
                            stdout = null;
                        }
                    }
                    if (stderr != null)
                    {
                        try 
                        {
                            stderr.close();
                        }
                        catch (Exception e) {}
                        finally
                        {
                            stderr = null;
                        }
                    }
                    try 
                    {
                        // Waits for the destroyed process to exit before clearing the field and
                        // reporting onStop.
                        process.waitFor();
                    }
                    catch (Exception e) {}
                    process = null;
                    consumer.onStop();
                }
            };
            // Daemon, so a closer that is still waiting on a stuck process does not keep the JVM
            // alive.
            closer.setDaemon(true);
            closer.start();
        }
    }

    @Override
    public void run()
    {
        try 
        {
            if (useSsh)
            {
                PipedInputStream pis = new PipedInputStream();
                PipedInputStream epis = new PipedInputStream();
                stdout = new BufferedReader(new InputStreamReader(pis));
                stderr = new BufferedReader(new InputStreamReader(epis));
                // Each PipedOutputStream is connected to its PipedInputStream before execCommand
                // writes to it. The readers on the other end are used by this thread and by the
                // stderr thread.
                final PipedOutputStream pos = new PipedOutputStream(pis);
                final PipedOutputStream epos = new PipedOutputStream(epis);
                session = SshDeviceConnector.openSession(host, port, iSource);
                Runnable r = new Runnable() 
                {
                    @Override
                    public void run()
                    {
                        try 
                        {
                            // Runs on its own thread because it writes into the pipes while this
                            // thread reads them. A piped stream blocks its writer once its buffer
                            // is full, so writing and reading on one thread could stall.
                            SshDeviceConnector.execCommand(session,
                                    command, pos, epos, 0);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            consumer.logMessage(unnamed.a.a("") + command + unnamed.a.a("") + e.getMessage());
                        }
                        finally
                        {
                            // end both readers, also when the command failed before writing
                            try 
                            {
                                pos.close();
                                epos.close();
                            }
                            catch (IOException e) {}
                        }
                    }
                };
                new Thread(r).start();
            }
            else 
            {
                // Runtime.exec(String) splits the command on whitespace and starts it without a
                // shell, so shell quoting, pipes and redirections are not interpreted.
                process = Runtime.getRuntime().exec(command);
                stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
                stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            }
            // drain the error stream alongside, so that a command filling it does not block its standard output
            final BufferedReader errors = stderr;
            Thread errorReader = new Thread()
            {
                @Override
                public void run()
                {
                    try 
                    {
                        String errLine = null;
                        // The loop ends on end of stream or on any exception, such as the one
                        // raised when shutdown closes the reader.
                        while ((errLine = errors.readLine()) != null)
                        {
                            consumer.logMessage(errLine);
                        }
                    }
                    catch (Exception e) {}
                }
            };
            errorReader.start();
            long start = System.currentTimeMillis();
            int tries = 0;
            // tries is checked before it is incremented, so values 0 through 9 pass and the loop
            // sleeps at most ten times. It exits as soon as ready() reports buffered characters.
            while (!stdout.ready() && tries++ < 10)
            {
                Thread.sleep(500);    // wait for 5s max
            }
            // Still not ready after the wait only produces a log line with the elapsed
            // milliseconds; reading continues and blocks below, so this is not a timeout.
            if (!stdout.ready())
            {
                consumer.logMessage(String.format(unnamed.a.a(""), System.currentTimeMillis() - start));
            }
            consumer.onStart();

            String outLine = null;
            // readLine blocks until a full line arrives or the stream ends. Over SSH the end comes
            // when the command thread closes pos in its finally block.
            while ((outLine = stdout.readLine()) != null)
            {
                // A NumberFormatException from parsing leaves this loop through the outer catch,
                // so one malformed matching line stops the reading and triggers shutdown.
                handleLine(outLine);
                consumer.logMessage(outLine);
            }
            // The join makes sure every stderr line has been logged before finished is set and the
            // completion message is sent.
            errorReader.join();
            finished = true;
            consumer.logMessage(unnamed.a.a(""));
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            consumer.logMessage(unnamed.a.a("") + e.getMessage() + unnamed.a.a(""));
        }
        finally
        {
            // Runs on success and on failure, so the session or process is released whichever way
            // run ends.
            shutdown();
        }
    }
    
    /**
     * Local-process variant. The command is logged as soon as the object is built, before the
     * thread starts.
     */
    public SpeedTestProcess(String command, TestConsumer consumer)
    {
        this.command = command;
        this.consumer = consumer;
        results = new Vector<StreamResult>();
        this.consumer.logMessage(command);
    }
    
    /**
     * SSH variant. Only the connection details are stored here; the session is opened later in
     * run, on the new thread.
     */
    public SpeedTestProcess(String host, int port, SshDeviceConnector.IdentitySource iSource, String command, TestConsumer consumer)
    {
        this.useSsh = true;
        this.host = host;
        this.port = port;
        this.iSource = iSource;
        this.command = command;
        this.consumer = consumer;
        results = new Vector<StreamResult>();
        this.consumer.logMessage(command);
    }
    /**
     * Called from several threads: logMessage from run, the stderr reader and the SSH command
     * thread, and onStop from shutdown's caller or from the closer thread. Implementations must
     * accept calls from any of these.
     */
    public interface TestConsumer
    {
        void logMessage(String outLine);
        void onStop();
        void addBandwidthAndJitterMeasurement(int streamId, Measurement bandwidthData, Measurement jitterData);
        void addBandwidthMeasurement(int streamId, Measurement bandwidthData);
        void onStart();
    }
    
    /**
     * Created by handleLine with values parsed from one output line. The unit text is stored
     * untrimmed, exactly as split from the line.
     */
    public class Measurement
    {
        public double getBandwidth() {
            return bandwidth;
        }
        private double interval;
        private double bandwidth;
        private double jitter;
        private String unit;
        
        public Measurement (double interval, double bandwidth, double jitter, String unit)
        {
            this.interval = interval;
            this.bandwidth = bandwidth;
            this.jitter = jitter;
            this.unit = unit;
        }
        public void print()
        {
            System.out.println(unnamed.a.a("") + interval);
            System.out.println(unnamed.a.a("") + bandwidth);
            System.out.println(unnamed.a.a("") + jitter);
            System.out.println(unnamed.a.a("") + unit);
        }
        public double getInterval() {
            return interval;
        }
    
        public String getUnit() {
            return unit;
        }
        
        public double getJitter() {
            return jitter;
        }
    }
    
    /**
     * Collects the measurements of one stream. equals compares only streamId, and handleLine looks
     * results up by comparing ids directly.
     */
    public class StreamResult
    {
        private int streamId;
        private List<Measurement> bandwidthMeasurements;
        private List<Measurement> jitterMeasurements;
        
        public List<Measurement> getJitterMeasurements() {
            return jitterMeasurements;
        }

        /**
         * Prints only the bandwidth list; jitter measurements are not printed.
         */
        public void printAll()
        {
            for (int i = 0; i < bandwidthMeasurements.size(); i++)
            {
                Measurement m = bandwidthMeasurements.get(i);
                m.print();
            }
        }
        public int getStreamId() 
        {
            return streamId;
        }

        public void addBandwidth(Measurement bandwidthMeasurement)
        {
            bandwidthMeasurements.add(bandwidthMeasurement);
        }
        
        public void addJitter(Measurement jitterMeasurement)
        {
            jitterMeasurements.add(jitterMeasurement);
        }
        
        public List<Measurement> getBandwidthMeasurements()
        {
            return bandwidthMeasurements;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return (obj instanceof StreamResult) && ((StreamResult)obj).streamId == streamId;
        }

        public StreamResult(int streamId)
        {
            this.streamId = streamId;
            bandwidthMeasurements = new ArrayList<Measurement>();
            jitterMeasurements = new ArrayList<Measurement>();
        }
        
        
    }
    
    /**
     * Lines that do not match the pattern are ignored. For a matching line, parts[1] gives the
     * stream id, and the StreamResult for that id is found or appended. The field count then
     * decides what is recorded: 9 fields give a bandwidth-only measurement, 14 give bandwidth plus
     * jitter, and any other count registers the stream but records nothing.
     */
    public void handleLine(String output)
    {
        if (output.matches(unnamed.a.a(""))) 
        {
            String parts[] = Pattern.compile(unnamed.a.a("")).split(output);
            int streamId = new Integer (parts[1].trim());
            boolean found = false;
            // Built before the search and simply dropped when an existing entry for the id is
            // found.
            StreamResult element = new StreamResult(streamId);
            
            for (int i = 0; i < results.size(); i++)
            {
                if (results.elementAt(i).getStreamId() == streamId)
                {
                    element = results.elementAt(i);
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                results.add(element);
            }
            // Nine fields give interval from parts[2], bandwidth from parts[3], jitter from
            // parts[7] and unit from parts[8].
            if (parts.length == 9)
            {
                Double interval = new Double (parts[2].trim());
                Double bandwidth = new Double(parts[3].trim());
                Double jitter = new Double (parts [7].trim());
                Measurement bandwidthMeasurement = new Measurement (interval, bandwidth, jitter, parts[8]);
                element.addBandwidth(bandwidthMeasurement);
                consumer.addBandwidthMeasurement(streamId, bandwidthMeasurement);
            }
            else if (parts.length == 14)
            {
                Double interval = new Double (parts[2].trim());
                Double bandwidth = new Double(parts[3].trim());
                Double jitter = new Double (parts [7].trim());
                Measurement bandwidthMeasurement = new Measurement (interval, bandwidth, jitter, parts[8]);
                element.addBandwidth(bandwidthMeasurement);
                
                // The jitter measurement reuses the interval and bandwidth, and takes its jitter
                // from parts[9] and its unit from parts[10]. The bandwidth measurement above still
                // takes its jitter from parts[7].
                Double jitterValue = new Double (parts[9].trim());
                Measurement jitterMeasurement = new Measurement (interval, bandwidth, jitterValue, parts[10]);
                element.addJitter(jitterMeasurement);
                consumer.addBandwidthAndJitterMeasurement(streamId, bandwidthMeasurement, jitterMeasurement);
            }                     
        }
    }
}
