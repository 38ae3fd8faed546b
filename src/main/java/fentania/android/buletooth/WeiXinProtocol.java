/*
 * Serves one device link's side of a framed request and reply protocol on its own HandlerThread.
 * Received bytes collect in recvBuffer until a whole frame is present, and the header's command id
 * routes auth, init and send-data requests to reply builders that write a new frame into
 * sendBuffer. Init and send-data bodies are decrypted and their replies encrypted under the
 * session key. Local data arriving as MESSAGE_SENDLOCALDATA is framed into sendLocalBuffer. Output
 * leaves through the DeviceLinker in chunks of at most 20 bytes, taken from whichever send queue
 * is current.
 */
package fentania.android.buletooth;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WeiXinProtocol {
    private FIFOBuffer sendBuffer = null;//发送队列
    private FIFOBuffer sendLocalBuffer = null;//本地发送队列
    private FIFOBuffer recvBuffer = null;//接收队列
    /**
     * Points at sendBuffer or sendLocalBuffer; getSendData flips it when the one in use yields
     * nothing.
     */
    private FIFOBuffer currBuffer = null;//当前
    private HandlerThread mMessageThreadHandler = null;
    private Handler mMesssageHandler = null;
    /**
     * The constructor appends the static id, so successive instances get thread names ending in 1,
     * 2, 3 and so on.
     */
    private String MESSAGE_QUEUE_NAME = "WeiXinProtocolQueue_";
    private DeviceLinker mDeviceLinker = null;
    private static int id = 1;

    /**
     * Codes handled by the internal Handler; MESSAGE_SENDRESULT and MESSAGE_SENDDATA both send the
     * next chunk.
     */
    public final int MESSAGE_SENDRESULT = -0x7fffffff;
    public final int MESSAGE_RECVDATA = -0x7ffffffe;
    public final int MESSAGE_SENDDATA = -0x7ffffffd;
    public final int MESSAGE_SENDLOCALDATA = -0x7ffffffc;

    /**
     * Each response id is its request id plus 10000, e.g. auth request 10001 is answered with
     * 20001.
     */
    private final short ECI_req_auth = 10001;
    private final short ECI_req_sendData = 10002;
    private final short ECI_req_init = 10003;

    private final short ECI_resp_auth = 20001;
    private final short ECI_resp_sendData = 20002;
    private final short ECI_resp_init = 20003;

    private final short ECI_push_recvData = 30001;
    private final short ECI_push_switchView = 30002;
    private final short ECI_push_switchBackgroud = 30003;


    // AES session key, also used as the IV
    private byte[] __sessionkey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};
    private byte[] __sessionkeyencrypt = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};

    /**
     * Three FIFO queues sized 1024 are created and sendBuffer starts as the current send queue
     * before the handler thread begins taking messages.
     */
    public WeiXinProtocol(DeviceLinker linker) {
        mDeviceLinker = linker;
        sendBuffer = new FIFOBuffer(1024);
        recvBuffer = new FIFOBuffer(1024);
        sendLocalBuffer = new FIFOBuffer(1024);
        currBuffer = sendBuffer;
        LogManager.printf("WeiXinProtocol.Create");
        MESSAGE_QUEUE_NAME += id;
        id++;
        if (mMessageThreadHandler == null) {
            mMessageThreadHandler = new HandlerThread(MESSAGE_QUEUE_NAME);
            mMessageThreadHandler.start();
            mMesssageHandler = new Handler(mMessageThreadHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    byte[] ret;
                    switch (msg.what) {
                        case MESSAGE_SENDRESULT:
                        case MESSAGE_SENDDATA:
                            ret = getSendData();
                            // Null means both send queues came up empty, so nothing is sent.
                            if (ret != null)
                                mDeviceLinker.SendMessage(-2147483645, ret.clone());
                            break;
                        case MESSAGE_RECVDATA:
                            // Bytes accumulate across messages; parse acts only once a whole frame
                            // has arrived.
                            recvBuffer.write((byte[]) msg.obj);
                            parse();
                            break;
                        case MESSAGE_SENDLOCALDATA:
                            creaatePushData((byte[]) msg.obj);
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            };
        }
    }

    /**
     * quitSafely lets already-due messages run before the thread stops; afterwards sendMessage
     * fails inside its try and does nothing.
     */
    public void Release() {
        LogManager.printf("WeiXinProtocol:realise");
        mMessageThreadHandler.quitSafely();
        mMessageThreadHandler = null;
        mMesssageHandler = null;
        mDeviceLinker = null;
        sendBuffer = null;
        sendLocalBuffer = null;
        recvBuffer = null;
    }

    public void Clear() {
        if (sendBuffer != null) {
            sendBuffer.clear();
        }
        if (recvBuffer != null) {
            recvBuffer.clear();
        }
        if (sendLocalBuffer != null) {
            sendLocalBuffer.clear();
        }
    }

    /**
     * Sends only the first chunk; the handler sends each later chunk on MESSAGE_SENDRESULT or
     * MESSAGE_SENDDATA.
     */
    private void SendToDevice() {
        try {
            byte[] data = getSendData();
            if (data == null) {
                return;
            }
            mDeviceLinker.SendMessage(-2147483645, data);
        } catch (Exception e) {
        }
    }

    /**
     * Tries the current queue, and only when it yields 0 bytes switches to the other queue and
     * tries once more, e.g. with sendBuffer empty and 12 bytes in sendLocalBuffer it returns a
     * 12-byte chunk and leaves sendLocalBuffer current. Any exception yields null.
     */
    private byte[] getSendData() {
        byte[] data = null;
        int nSize;
        try {
            data = new byte[20];
            LogManager.printf("WeiXinProtocol.getSendData");
            nSize = currBuffer.read(data, 20);
            if (nSize > 0) {
                // Copying to nSize keeps a short last chunk from being padded to 20 bytes.
                return Arrays.copyOf(data, nSize);
            }
            if (nSize == 0) {
                if (currBuffer == sendBuffer) {
                    currBuffer = sendLocalBuffer;
                } else {
                    currBuffer = sendBuffer;
                }
            }
            nSize = currBuffer.read(data, 20);
            if (nSize > 0) {
                return Arrays.copyOf(data, nSize);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * SendToDevice runs after every complete frame, because ParseBody returns true on every path.
     */
    private void parse() {
        try {
            LogManager.printf("WeiXinProtocol.parse");
            if (parseHead() == false)
                return;
            SendToDevice();
        } catch (Exception e) {
        }
    }

    /**
     * Frames local data with ECISendLocalData, encrypts it, and adds a push header with version 1,
     * magic -2 and sequence 0. If encryption returns null the body.length call throws, so the
     * exception ends the call before sendLocalBuffer is touched.
     */
    private void creaatePushData(byte[] data) {
        try {
            BPFixHead head = new BPFixHead();
            ECISendLocalData ecisd = new ECISendLocalData();
            byte[] body = encrypt_aes(ecisd.encode(data));
            head.setnCmdId(ECI_push_recvData);
            head.setnLength((short) body.length);
            head.setbVer((byte) 0x01);
            head.setMagicNumber((byte) -2);
            head.setNseq((short) 0);

            // Clearing first replaces any push still unsent; the first chunk then goes out at
            // once.
            sendLocalBuffer.clear();
            sendLocalBuffer.write(head.DeSerialize());
            sendLocalBuffer.write(body);
            SendToDevice();
        } catch (Exception e) {
        }
    }

    private Boolean parseHead() {
        try {
            // Peeking keeps the header in recvBuffer, so an incomplete frame waits for the next
            // chunk of data.
            byte[] data = new byte[BPFixHead.getSize()];
            LogManager.printf("WeiXinProtocol.parseHead");
            if (recvBuffer.length() < BPFixHead.getSize()) {
                return false;
            }
            recvBuffer.peek(data, data.length);
            BPFixHead head = BPFixHead.Serialize(data);
            // A wrong magic byte discards everything received so far.
            if (head.getMagicNumber() != (byte) -2) {
                recvBuffer.clear();
                return false;
            }
            // nLength counts header and body together: if the header were 8 bytes and nLength 40,
            // the frame completes at 40 buffered bytes and the body is 32.
            if (recvBuffer.length() < head.getnLength())
                return false;
            recvBuffer.read(data, data.length);
            Boolean ret = ParseBody(head);
            // Bytes after the frame are dropped, so the next frame starts from an empty buffer.
            recvBuffer.clear();
            return ret;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * The auth body is not decrypted and the reply is not encrypted; the reply reuses the request
     * header with the response id and adds 5 bytes of custom data, only the first two of them set.
     */
    private void rspAuth(BPFixHead head, byte[] body) {
        try {
            LogManager.printf("WeiXinProtocol.rspAuth");
            ECIAuth auth = new ECIAuth(body);
            head.setnCmdId(ECI_resp_auth);
            auth.setSessionKey(__sessionkeyencrypt);
            byte[] data = new byte[5];
            data[0] = (byte) 0x55;
            data[1] = (byte) 0xaa;
            auth.setCustomData(data);
            body = auth.createRsp();
            // The short field keeps only the low 16 bits of the length.
            head.setnLength((short) (body.length & 0xffff));
            // Clearing first means a new reply replaces any unsent rest of the previous one.
            sendBuffer.clear();
            sendBuffer.write(head.DeSerialize());
            sendBuffer.write(body);
        } catch (Exception e) {
        }
    }

    /**
     * If decryption fails it returns before touching sendBuffer, so the previous reply stays
     * queued.
     */
    private void rspInit(BPFixHead head, byte[] body) {
        try {
            ECIInit init = null;
            head.setnCmdId(ECI_resp_init);
            body = descrypt_aes(body);
            if (body == null)
                return;
            LogManager.printf("WeiXinProtocol.rspInit");
            init = new ECIInit(body);
            body = encrypt_aes(init.createRsp());
            head.setnLength((short) (body.length & 0xffff));
            sendBuffer.clear();
            sendBuffer.write(head.DeSerialize());
            sendBuffer.write(body);
        } catch (Exception e) {
        }
    }

    /**
     * EDDT_wxDeviceHtmlChatView data gets no reply; it is passed on as a DeviceInfo carrying the
     * device id and the data in Base64 without line breaks. Other data types get an encrypted
     * reply, and a null reply from createRsp queues nothing.
     */
    private void rspSendData(BPFixHead head, byte[] body) {
        try {
            head.setnCmdId(ECI_resp_sendData);
            body = descrypt_aes(body);
            if (body == null)
                return;
            LogManager.printf("WeiXinProtocol.rspSendData");
            ECISendData senddata = new ECISendData(body, mDeviceLinker.getDevice().id);
            if (senddata.GetDeviceDataType() == EmDeviceDataType.EDDT_wxDeviceHtmlChatView) {
                DeviceInfo info = new DeviceInfo();
                info.Setid(mDeviceLinker.getDevice().id);
                info.Setbase64Data(Base64.encodeToString(senddata.GetData(), Base64.NO_WRAP));
                mDeviceLinker.SendMessage(-2147483643, info);
            } else {
                body = senddata.createRsp();
                if (body == null)
                    return;
                body = encrypt_aes(body);
                head.setnLength((short) (body.length & 0xffff));
                if (sendBuffer == null) {
                    return;
                }
                sendBuffer.clear();
                sendBuffer.write(head.DeSerialize());
                sendBuffer.write(body);
            }
        } catch (Exception e) {
        }
    }

    /**
     * A nLength smaller than the header size makes the array size negative; the exception is
     * absorbed and true is still returned. Unknown command ids have their body read and ignored.
     */
    private Boolean ParseBody(BPFixHead head) {
        try {
            LogManager.printf("WeiXinProtocol.ParseBody");
            byte[] body = new byte[head.getnLength() - BPFixHead.getSize()];
            recvBuffer.read(body, body.length);
            switch (head.getnCmdId()) {
                case ECI_req_auth:
                    rspAuth(head, body);
                    break;
                case ECI_req_init:
                    rspInit(head, body);
                    break;
                case ECI_req_sendData:
                    rspSendData(head, body);
                    break;
            }
            return true;
        } catch (Exception e) {
            //parse error;
        }
        return true;
    }

    /**
     * Hands work to the handler thread; any failure, such as a call after Release, is silently
     * dropped.
     */
    public void sendMessage(int what, Object obj) {
        try {
            Message msg = mMesssageHandler.obtainMessage(what, obj);
            LogManager.printf("WeiXinProtocol.sendMessage");
            mMesssageHandler.sendMessage(msg);
        } catch (Exception e) {
        }
    }

    /**
     * Decrypts with AES-CBC and PKCS7 padding under the 16-byte __sessionkey, returning null on
     * any failure, e.g. a 20-byte input, which is not a multiple of the 16-byte block.
     */
    private byte[] descrypt_aes(byte[] body) {
        try {
            LogManager.printf("WeiXinProtocol.descrypt_aes");
            SecretKeySpec sksSpec = new SecretKeySpec(__sessionkey, "AES");
            IvParameterSpec ivps = new IvParameterSpec(__sessionkey);
            Cipher ci = null;
            try {
                ci = Cipher.getInstance("AES/CBC/PKCS7Padding");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                return null;
            }
            try {
                ci.init(Cipher.DECRYPT_MODE, sksSpec, ivps);
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return null;
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
                return null;
            }

            try {
                body = ci.doFinal(body);
                return body;
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PKCS7 always adds 1 to 16 bytes, so a 13-byte message encrypts to 16 bytes and a 16-byte one
     * to 32; returns null on failure.
     */
    @SuppressLint("TrulyRandom")
    private byte[] encrypt_aes(byte[] messagre) {
        LogManager.printf("WeiXinProtocol.encrypt_aes");
        SecretKeySpec sksSpec = new SecretKeySpec(__sessionkey, "AES");
        IvParameterSpec ivps = new IvParameterSpec(__sessionkey);
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, sksSpec, ivps);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }

        try {
            byte[] body = cipher.doFinal(messagre);
            return body;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }
}
