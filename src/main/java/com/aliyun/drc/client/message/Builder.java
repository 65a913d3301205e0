/*
 * Turns a stream into Message objects. build reads a block of key:value attribute lines ended by a
 * blank line, picks the message class from the message_type attribute, lets that class read its
 * own body from the same stream, then attaches the attributes. buildBinaryBinlog skips the
 * attribute block and numbers each binlog data message from its own counter. Each call consumes
 * exactly one message, so calls must follow the order of messages in the stream.
 */
package com.aliyun.drc.client.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Builder {

	/**
	 * Next id handed out by buildBinaryBinlog only; build takes its ids from the message_id
	 * attribute instead, and its local id shadows this field.
	 */
	private long id = 0;

	private static final String message_id = "message_id";
	private static final String message_type = "message_type";

	private static final int data_type = 100;
	private static final int monitor_type = 200;
	private static final int redirect_type = 300;
	private static final int error_type = 400;

	public Message buildBinaryBinlog(DataInputStream reader) throws IOException {
		DataMessage message = new DataMessage();
		message.setId(id++);
		message.setType(data_type);
		message.mergeFromBinary(reader);
		return message;
	}

	public Message build(DataInputStream reader) throws IOException {

		// Attribute lines "key:value" until an empty line
		String line;
		Map<String, String> attr = new HashMap<String, String>();
		while (((line = reader.readLine()) != null)
				&& (!line.isEmpty())) {
			// String.split drops trailing empty parts, so "k:" yields one part and "a:b:c" three;
			// both throw here, so an attribute value may not contain a colon.
			String[] kv = line.split(":");
			if (kv.length != 2) {
				throw new IOException("Parse message attribute " + line
						+ " error");
			} else {
				attr.put(kv[0], kv[1]);
			}
		}

		// End of stream before the blank line yields null and drops any attributes already read.
		if (line == null) {
			return null;
		}

		Message message;
		// A missing message_id or message_type reaches the parse call as null and throws
		// NumberFormatException.
		long id = Long.parseLong(attr.get(message_id));
		int type = Integer.parseInt(attr.get(message_type));

		switch (type) {
		case data_type:
			message = buildDataMessage(reader, id, type);
			break;
		case monitor_type:
			message = buildMonitorMessage(reader, id, type);
			break;
		case redirect_type:
			message = buildRedirectMessage(reader, id, type);
			break;
		case error_type:
			message = buildErrorMessage(reader, id, type);
			break;
		default:
			throw new IOException("Unexpected message type " + type);
		}
		message.addAttributes(attr);
		return message;

	}

	private ErrorMessage buildErrorMessage(DataInputStream reader, long id,
			int type) throws IOException {
		ErrorMessage message = new ErrorMessage();
		message.setId(id);
		message.setType(type);
		message.mergeFrom(reader);
		return message;
	}

	private RedirectMessage buildRedirectMessage(DataInputStream reader,
			long id, int type) throws IOException {
		RedirectMessage message = new RedirectMessage();
		message.setId(id);
		message.setType(type);
		message.mergeFrom(reader);
		return message;
	}

	private MonitorMessage buildMonitorMessage(DataInputStream reader, long id,
			int type) throws IOException {
		MonitorMessage message = new MonitorMessage();
		message.setId(id);
		message.setType(type);
		message.mergeFrom(reader);
		return message;
	}

	private DataMessage buildDataMessage(DataInputStream reader, long id,
			int type) throws IOException {

		DataMessage message = new DataMessage();
		message.setId(id);
		message.setType(type);
		message.mergeFrom(reader);

		return message;
	}
}
