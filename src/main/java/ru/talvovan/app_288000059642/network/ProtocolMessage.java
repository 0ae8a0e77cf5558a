/*
 * Binary request jobs that send one typed packet and then read the server's reply stream. The
 * constructor writes the type byte into buffer, and each subclass appends its int payload. send
 * writes the buffer, then reads packets until an end marker or an unexpected byte, dispatching
 * each packet that carries the job's own type. LinkedMessage, IndexedMessage and DataBlockMessage
 * implement JobPredicate by comparing all their stored fields, so two jobs built from the same
 * arguments match.
 */
package ru.talvovan.app_288000059642.network;

import java.io.IOException;

import ru.talvovan.app_288000059642.utils.AppLogger;

public class ProtocolMessage extends NetJob {
    public boolean sent;

    public int mType;
    /**
     * Counts the packets of the job's own type received; isSuccess needs at least one.
     */
    public int received = 0;
    
    public ProtocolMessage(byte sendType, int targetType) {
    	super();
        type = sendType;
        mType = targetType;
        buffer.writeType(type);
        sent = false;
    }

	/**
	 * Clears the buffer and writes only the new type, so any payload written before is lost; it
	 * must be called before the payload is appended.
	 */
	@Override
	public void setType(byte type) {
		super.setType(type);
        buffer.reset();
		buffer.writeType(type);
	}
    
    @Override
	public void appendTo(StringBuilder sb) {
    	// An mType of 0 is left out of the description.
    	if(mType != 0) {
    		sb.append("mType=").append(mType).append(',');
    	}
    	super.appendTo(sb);
	}

    @Override
    public void send(NClient client) throws IOException, InterruptedException, NetworkException {
    	super.send(client);
	    if(errorCode != 0) return;
	    
	    // After the parent send, a nonzero errorCode stops the job before anything is written.
	    // Otherwise the buffer is rewound to 0 and written whole, then cleared to hold the reply.
	    buffer.rollbackLength();
	    buffer.setPosition(0);
   		client.getOutStream().writeMessage(buffer, description);
   		client.getOutStream().flush();
        buffer.reset();

	    // Reads one type byte per pass. The job's own type is a data packet and reading continues.
	    // 30 reads a header and ends the job. 32 runs a ReplyHandler, queues it first and keeps
	    // reading. Any other byte goes to processReply and ends the loop.
	    for(;;) {
        	byte inType = client.getInStream().readSignedByte(0);
            if(inType == type) {
            	received++;
                buffer.reset();
                int packetSize = client.getInStream().readIntLogged();
                // The raw size, flag included, is stored at the start of the buffer ahead of the
                // data.
                buffer.writeInt(packetSize);
                // the high bit of the size marks a compressed packet
                if((packetSize & 0x80000000) == 0x80000000) {
                	AppLogger.logVerbose(TAG, "COMPRESSED MARK");
                	// Clearing the flag gives the byte count to read: 0x80000010 reads 16 bytes.
                	packetSize ^= 0x80000000;
                }                
                client.getInStream().readIntoBuffer(buffer, packetSize);
                
                if(errorCode == 0)
				{
	                // Packets are dispatched and acknowledged with byte 1 only while errorCode is
	                // 0. After an error, packets are still read but neither dispatched nor
	                // acknowledged.
	                dispatch(16, 0, 0, this);

	                client.getOutStream().writeByteLogged((byte) 1);
	                client.getOutStream().flush();
				}
                continue;
            } else if (inType == 30)
            {
                MessageHeader mh = new MessageHeader();
                readHeader(client, mh);
                return;
            } else if (inType != 32) {
                processReply(client, inType, (byte) 1);
                break;
            } else {
            	ReplyHandler rpl = new ReplyHandler(false);
            	rpl.send(client);
            	client.addJobFirst(rpl);
            }
        }
	}

    @Override
    public boolean isSuccess()
    {
    	return (errorCode == 0) && (received > 0);
    }

    public static class LinkedMessage extends ProtocolMessage implements NetJob.JobPredicate {
        public int first;
        public int second;
        public int third;
        public int fourth;
        public int fifth;

        /**
         * The payload is type, category, an extra slot, value, then start and count. This form
         * puts 0 in the extra slot, so it matches the six-argument form called with extra 0.
         */
        public LinkedMessage(int type, int start, int count, int category, int value) {
            super((byte) 0x13, type);
            buffer.writeInts(type, category, 0, value);
            buffer.writeInts(start, count);
            first = start;
            second = count;
            third = category;
            fourth = 0;
            fifth = value;
        }

        public LinkedMessage(int type, int start, int count, int category, int value, int extra) {
            super((byte) 0x13, type);
            buffer.writeInts(type, category, extra, value);
            buffer.writeInts(start, count);
            first = start;
            second = count;
            third = category;
            fourth = extra;
            fifth = value;
        }
        
        /**
         * Matches only another LinkedMessage with all five stored values equal; the type is not
         * compared.
         */
        @Override
        public boolean accept(NetJob msg) {
            if(msg == null) return false;
            if(!(msg instanceof LinkedMessage)) return false;
            LinkedMessage lm = (LinkedMessage) msg;
            
            return (first == lm.first) && (second == lm.second) && (third == lm.third) && (fourth == lm.fourth) && (fifth == lm.fifth);
        }

    }
    
    public static class IndexedMessage extends ProtocolMessage implements NetJob.JobPredicate {
        public int first;
        public int second;
        public int flags;
        public int third;

        public IndexedMessage(int id, int index, int value) {
            super((byte) 0x26, 4);
            // mType is already 4 from the super call, so the payload is id, 4, index, 0 for the
            // mask, then value.
            buffer.writeInts(id, mType, index, 0, value);
            first = id;
            second = index;
            flags = 0;
            third = value;
        }

        public IndexedMessage(int id, int index, int value, int mask) {
            super((byte) 0x26, 4);
            buffer.writeInts(id, mType, index, mask, value);
            first = id;
            second = index;
            flags = mask;
            third = value;
        }

        @Override
        public boolean accept(NetJob msg) {
            if(msg == null) return false;
            if(!(msg instanceof IndexedMessage)) return false;
            IndexedMessage lm = (IndexedMessage) msg;

            // Id, index, mask and value must all be equal; mType is 4 for every IndexedMessage.
            return (first == lm.first) && (second == lm.second) && (flags == lm.flags) && (third == lm.third);
        }

    }

    public static class DataBlockMessage extends ProtocolMessage implements NetJob.JobPredicate {
        public int firstValue;
        public int secondValue;
        public int thirdValue;

        public int fourthValue;
        public int fifthValue;
        public int sixthValue;

        public DataBlockMessage(int type, int start, int count, int third, int fourth, int sixth, int fifth) {
            super((byte) 0x3e, type);
            // The last two parameters arrive as sixth then fifth but are written fifth then sixth:
            // passing (…, 7, 9) puts 9 before 7 in the payload.
            buffer.writeInts(type, third, fourth, fifth, sixth);
            buffer.writeInts(start, count);
            firstValue = start;
            secondValue = count;
            thirdValue = third;
            fourthValue = fourth;
            fifthValue = fifth;
            sixthValue = sixth;
        }

        @Override
        public boolean accept(NetJob msg) {
            if(msg == null) return false;
            if(!(msg instanceof DataBlockMessage)) return false;
            DataBlockMessage lm = (DataBlockMessage) msg;

            // All six stored values must be equal; the type is not compared.
            return (firstValue == lm.firstValue) && (secondValue == lm.secondValue) && (thirdValue == lm.thirdValue) && (fourthValue == lm.fourthValue) && (fifthValue == lm.fifthValue) && (sixthValue == lm.sixthValue);
        }
    }

    public static class AckMessage extends ProtocolMessage {
        public AckMessage(int type, int start, int count, int category, int value) {
            super((byte) 0x3b, type);
            // There is no extra slot and no predicate here: the payload is type, category, value,
            // start, count.
            buffer.writeInts(type, category, value);
            buffer.writeInts(start, count);
        }
    }
    
    public static class ShortMessage extends ProtocolMessage {
        public ShortMessage(int type, int value) {
            super((byte) 0x3c, type);
            buffer.writeHeader(type, value);
        }
    }
    
    public static class CounterMessage extends ProtocolMessage {
    	private int packetCount;
        public CounterMessage(byte sendType, int targetType) {
            // targetType is ignored and mType is 0, so appendTo omits it.
            super(sendType, 0);
            packetCount = 0;
            buffer.mark();
            // A header of two zeros is written after the mark, ahead of the appended triples.
            buffer.writeHeader(0, 0);
        }

        public void appendPacket(int code, int first, int second) {
        	// Each packet adds three ints and increments the count that isEmpty checks.
        	buffer.writeInts(code, first, second);
        	packetCount++;        	
        }
        
        public void appendPacketFor(int mType, int id1, int id2, int id3) {
        	// The code comes from NetworkCodes.code for the given mType and first id; this mType
        	// parameter shadows the field.
        	appendPacket(NetworkCodes.code(mType, id1), id2, id3);
        }
        
        public boolean isEmpty()
        {
        	return packetCount <= 0;
        }
    }
}
