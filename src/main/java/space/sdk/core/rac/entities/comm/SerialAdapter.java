/*
 * Drives an RS-422 link over a serial port. connect opens the configured port at 115200 baud, 8
 * data bits, no parity and one stop bit, attaches an event listener and registers the adapter as
 * an egress route on RACMessageHandler. Outgoing bytes go straight to the port's output stream.
 * Incoming bytes are framed by the nested listener: it reads a one-byte type tag, then the
 * fixed-size rest of that frame type, and hands the whole frame to
 * RACMessageHandler.handleBinaryMessage. connect must succeed before write or disconnect, which
 * use the port and streams it sets.
 */
package space.sdk.core.rac.entities.comm;

import com.google.inject.Singleton;

import fr.devnied.bitlib.BytesUtils;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.TooManyListenersException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

import space.sdk.core.SpaceSDK;
import space.sdk.core.entities.comm.CommAdapter;
import space.sdk.core.rac.RACMessageHandler;
import space.sdk.core.rac.entities.serial.LanderStateMsg;
import space.sdk.core.rac.entities.serial.SerialCommand;
import space.sdk.core.service.ConfigService;
import space.sdk.core.service.LogServiceOld;

@Singleton
public class SerialAdapter extends CommAdapter {

    private static int bytesRecv = 0;

    /**
     * Name of the serial device; any value given to the constructor is overwritten by the
     * serial-port config value in connect.
     */
    private String commPort;

    /**
     * Set only once open succeeds; disconnect closes it directly, so it must follow a successful
     * connect.
     */
    private CommPort port;

    private OutputStream outputStream;
    private InputStream  inputStream;

    /**
     * A new listener is created on each connect and bound to that connect's input stream.
     */
    private RS422EventListener eventListener;

    private final LogServiceOld ls = SpaceSDK.getInstance().getInjector().getInstance(LogServiceOld.class);

    public SerialAdapter() {

    }

    public SerialAdapter(String commPort) {
        this.commPort = commPort;
    }

    public RS422EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Does nothing unless rs422_autoload is true (the default); open and setup errors are logged,
     * not thrown.
     */
    public void connect() {
        final ConfigService configService
                = SpaceSDK.getInstance().getInjector().getInstance(ConfigService.class);

        commPort = configService.getValue("serial-port");

        boolean autoload = Boolean.parseBoolean(configService.getValue("rs422_autoload", "true"));

        if (autoload) {
            System.out.println(ls.info("Starting the RS-422 Bus..."));

            try {
                // Get port identifier for the configured port
                CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(commPort);

                // The class name is the owner name recorded for the port; 2000 is how many
                // milliseconds to wait if another program holds it.
                port = portIdentifier.open(this.getClass().getName(), 2000);

                if (port instanceof SerialPort) {
                    SerialPort serialPort = (SerialPort) port;

                    // Setup the comm bus by the specifications
                    serialPort.setSerialPortParams(115200, // baudrate
                            SerialPort.DATABITS_8, // data bits
                            SerialPort.STOPBITS_1, // stop bits
                            SerialPort.PARITY_NONE); // parity

                    inputStream = serialPort.getInputStream();
                    outputStream = serialPort.getOutputStream();

                    // The listener reads from the same input stream that getInputStream exposes,
                    // so other readers would take bytes from its frames.
                    eventListener = new RS422EventListener(this, inputStream);

                    serialPort.addEventListener(eventListener);

                    // Reads are driven by data-available events; with no receive threshold and a
                    // 10000 ms timeout, each blocking read waits at most ten seconds.
                    serialPort.notifyOnDataAvailable(true);
                    serialPort.disableReceiveThreshold();
                    serialPort.enableReceiveTimeout(10000);

                    setEnabled(true);

                    // Only reached after full setup, so a port that failed to open is never
                    // registered for outgoing messages.
                    RACMessageHandler.egressAdapters.add(this);

                    System.out.println(ls.info("Enabled RS-422 Device"));
                } else {
                    // A port that is not serial is closed again without enabling the adapter.
                    System.err.println(ls.error("Invalid type of com port, only serial is supported."));
                    port.close();
                }
            } catch (NoSuchPortException | PortInUseException | UnsupportedCommOperationException | IOException | TooManyListenersException e) {
                // port is null if the failure happened before it opened, so it is closed only when
                // opening succeeded.
                if (port != null) {
                    port.close();
                }
                ls.fatal(ExceptionUtils.getStackTrace(e));
                e.printStackTrace();
            }
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void disconnect() {
        setEnabled(false);

        port.close();
    }

    public void read() {

    }

    public void write(final String message) {
        try {
            // getBytes uses the platform default charset; flush pushes the bytes to the port at
            // once instead of leaving them buffered.
            outputStream.write(message.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            ls.fatal(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    @Override
    public void write(final byte[] bytes) {
        try {
            // Bytes are written unchanged, with no framing or tag added.
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            ls.fatal(ExceptionUtils.getStackTrace(e));
            e.printStackTrace();
        }
    }

    /**
     * Splits the incoming byte stream into frames using a one-byte type tag and a fixed size per
     * tag.
     */
    public static class RS422EventListener implements SerialPortEventListener {
        private SerialAdapter adapter;
        private InputStream inputStream;

        public RS422EventListener(SerialAdapter adapter, InputStream inputStream) {
            this.adapter = adapter;
            this.inputStream = inputStream;
        }

        // Receive data from serial port
        public void serialEvent(final SerialPortEvent serialPortEvent) {
            try {
                // We are only interested when incoming data is available
                if (serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                    // Buffer header info
                    final byte[] header = new byte[1];
                    // Reads just the tag byte; the rest of the frame is read below once the type,
                    // and so its size, is known.
                    inputStream.read(header);

                    byte typeOf = header[0];

                    // 0xF0 tags a lander state message. Its size from calcSize includes the tag,
                    // so the body read is size minus one; a size of 40 gives a 39-byte body and a
                    // 40-byte buffer with the tag first.
                    if (Byte.toUnsignedInt(typeOf) == 0xF0) {
                        LanderStateMsg lsm = new LanderStateMsg();

                        lsm.calcSize();

                        ByteBuffer buffer = ByteBuffer.allocate(lsm.getSize());
                        final byte[] body = new byte[buffer.capacity() - 1];

                        // readFully blocks until the whole body has arrived, even over several
                        // data-available events, and throws if the stream ends first.
                        IOUtils.readFully(inputStream, body);
                        buffer.put(typeOf);

                        for (byte bb : body) {
                            buffer.put(bb);
                        }

                        // Passed without a flip, so the buffer's position equals its capacity when
                        // handleBinaryMessage receives it.
                        RACMessageHandler.handleBinaryMessage(buffer);
                    } else if (Byte.toUnsignedInt(typeOf) == 0xA5) {
                        // serial command
                        SerialCommand serialCommand = new SerialCommand();

                        // 0xA5 tags a serial command frame, built the same way but sized by
                        // SerialCommand.
                        serialCommand.calcSize();

                        ByteBuffer buffer = ByteBuffer.allocate(serialCommand.getSize());
                        final byte[] body = new byte[buffer.capacity() - 1];

                        IOUtils.readFully(inputStream, body);
                        buffer.put(typeOf);

                        for (byte bb : body) {
                            buffer.put(bb);
                        }

                        RACMessageHandler.handleBinaryMessage(buffer);
                    } else {
                        // Any other tag is only printed and dropped; the next byte read is then
                        // treated as a new tag.
                        System.out.println("!!! Invalid TypeOf " + BytesUtils.bytesToString(header));
                    }
                } else {
                    // Other event types are only printed with their numeric type.
                    System.out.println("[SE]: " + serialPortEvent.getEventType());
                }
            } catch (Exception e) {
                // Errors, including a short body read from readFully, are caught so they do not
                // propagate out of serialEvent.
                e.printStackTrace();
            }
        }
    }
}
