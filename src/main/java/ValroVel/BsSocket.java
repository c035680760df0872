/*
 * Sends and receives CRLF-terminated text lines over a TCP SocketChannel. _open connects while the
 * channel is still blocking, optionally with a timeout, and only then switches it to non-blocking,
 * so receive() returns at once when nothing has arrived. receive() splits incoming bytes into
 * lines on LF and queues them for dequeueRecvData, keeping an unfinished line in _line across
 * calls. send() drains the lines queued by enqueueSendData. Failures are never thrown; they are
 * recorded in two volatile flags that callers poll.
 */
package ValroVel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * CRLF で区切られた行を送受信する TCP ソケット。
 * receive() はブロックしない（BsOnline の 50ms タイマーから呼ばれる）。受信した行はキューに溜まる。
 */
public class BsSocket {

	private static final int _connect_timeout = 5000;		// connectWithTimeout の待ち時間(ms)

	private SocketChannel _channel;
	private final ByteArrayOutputStream _line = new ByteArrayOutputStream();	// 受信途中の行
	private final ConcurrentLinkedQueue<String> _recvQueue = new ConcurrentLinkedQueue<String>();
	private final ConcurrentLinkedQueue<String> _sendQueue = new ConcurrentLinkedQueue<String>();
	private volatile boolean _disconnectFlag;		// 相手が切断した
	private volatile boolean _sessionErrFlag;		// 通信エラー

	public boolean connect(String host, int port) {
		return _open(host, port, 0);
	}

	public boolean connectWithTimeout(String host, int port) {
		return _open(host, port, _connect_timeout);
	}

	private boolean _open(String host, int port, int timeout) {
		try {
			_channel = SocketChannel.open();
			// A timeout of 0 waits without limit, which is what connect() passes;
			// connectWithTimeout passes 5000 ms.
			_channel.socket().connect(new InetSocketAddress(host, port), timeout);
			_channel.configureBlocking(false);
			return true;
		} catch (IOException e) {
			_sessionErrFlag = true;
			disconnect();
			return false;
		}
	}

	public void disconnect() {
		try {
			if (_channel != null) {
				_channel.close();
			}
		} catch (IOException e) {
		}
	}

	// 届いている分だけ読み、行ごとにキューへ入れる
	public void receive() {
		if (_channel == null || !_channel.isOpen()) {
			return;
		}
		ByteBuffer buf = ByteBuffer.allocate(4096);
		try {
			int n;
			// On a non-blocking channel read returns 0 once no more data is waiting, which ends
			// the loop; -1 means the peer closed.
			while ((n = _channel.read(buf)) > 0) {
				for (int i = 0; i < n; i++) {
					byte b = buf.get(i);
					if (b == '\n') {
						byte[] line = _line.toByteArray();
						// Drops one trailing CR, so "OK\r\n" queues "OK"; a line ended by a bare
						// LF is kept whole, and an empty line queues "".
						int len = (0 < line.length && line[line.length - 1] == '\r') ? line.length - 1 : line.length;
						_recvQueue.add(new String(line, 0, len, StandardCharsets.UTF_8));
						_line.reset();
					} else {
						_line.write(b);
					}
				}
				// Reset for the next read; the bytes were copied out by absolute index, so the
				// buffer position does not matter here.
				buf.clear();
			}
			// Only a -1 from the last read marks a disconnect; a 0 just means the data ran out for
			// now.
			if (n < 0) {
				_disconnectFlag = true;
			}
		} catch (IOException e) {
			_sessionErrFlag = true;
		}
	}

	// 次の受信行（CRLF なし）。無ければ空文字
	public String dequeueRecvData() {
		String str = _recvQueue.poll();
		return (str != null) ? str : "";
	}

	public void enqueueSendData(String data) {
		_sendQueue.add(data);
	}

	// キューの行をすべて CRLF 付きで送る
	public void send() {
		String str;
		while ((str = _sendQueue.poll()) != null) {
			ByteBuffer buf = ByteBuffer.wrap((str + "\r\n").getBytes(StandardCharsets.UTF_8));
			try {
				// A non-blocking write may take only part of the buffer, so it loops until every
				// byte of the line has gone out.
				while (buf.hasRemaining()) {
					_channel.write(buf);
				}
			} catch (IOException e) {
				_sessionErrFlag = true;
				// Lines queued after the failed one stay in the queue.
				return;
			}
		}
	}

	public boolean getDisconnectFlag() {
		return _disconnectFlag;
	}

	public boolean getSessionErrFlag() {
		return _sessionErrFlag;
	}
}
