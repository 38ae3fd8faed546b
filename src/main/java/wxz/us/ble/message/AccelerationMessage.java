/*
 * Decodes BLE notification frames, using the low nibble of byte 1 to pick the payload kind, and
 * sends the decoded values to the device through mBLEDevice. handleMessage is the single entry
 * point. Euler-angle frames are sign-corrected and split into five triples. Historical heart-rate
 * peak frames are unpacked into three bit-packed timestamps. Acceleration frames are cut into
 * three 6-byte samples. Raw heart-rate and pointer-move frames are passed on unchanged.
 */
package wxz.us.ble.message;

import android.util.Log;

import com.us.Utils.UtilsTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import wxz.us.Utils.Utils;
import wxz.us.ble.central.BLEDevice;
import wxz.us.ble.central.L;

public class AccelerationMessage extends MessageHandler{


    /**
     * Formatter used only to parse the timestamp string built in the historical heart-rate peak
     * case; the same instance serves every call.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * The command codes below are matched against the low nibble of request[1]; handleMessage
     * never reads TYPE.
     */
    public static final byte TYPE=7;//消息类型
    public static final byte DEVICE_RAWACCELERATION=2;//加速度裸数据
    public static final byte DEVICE_RAWHEARTRATE=4;//心率裸数据
    public static final byte DEVICE_SENSITIVITY_SET=6;//欧拉角数据返回
    public static final byte HISTORICAL_HEART_RATE_PEAK_DATA =7;//历史心率波峰数据返回
    public static final byte REQUEST_MOVE_HISTORICAL_HEART_RATE_PEAK_DATA_POINTER =8;//请求拖动历史数据指针

    public static String TAG="AccelerationMessage";
    private ArrayList<Long> sleepTimes = new ArrayList<Long>();



    /**
     * Passes the device on to MessageHandler; handleMessage later delivers its results through
     * mBLEDevice.
     */
    public AccelerationMessage(BLEDevice mdeviceService) {
        super(mdeviceService);
        sleepTimes.ensureCapacity(600);
    }
    @Override
    public void handleMessage(byte[] request) {
        // Only the low four bits select the case, so 0x76 and 0x06 both dispatch as 6; a code with
        // no case below is ignored.
        int cmd=request[1] & 0X0F;
        switch (cmd) {
            case AccelerationMessage.DEVICE_SENSITIVITY_SET://欧拉角数据
                Log.i(TAG,"欧拉角数据返回:"+request[4]);
                // 符号位：每一位为1表示对应的数值为负
                int sign1=(request[2] & 0x80) >> 7 & 0XF;
                int sign2=(request[2] & 0x40) >> 6 & 0XF;
                int sign3=(request[2] & 0x20) >> 5 & 0XF;
                int sign4=(request[2] & 0x10) >> 4 & 0XF;
                int sign5=(request[2] & 0x08) >> 3 & 0XF;
                int sign6=(request[2] & 0x04) >> 2 & 0XF;
                int sign7=(request[2] & 0x02) >> 1 & 0XF;
                int sign8=request[2] & 0x01 & 0XF;

                // request[3] supplies signs 9 to 15 from its top seven bits; its lowest bit is not
                // read.
                int sign9=(request[3] & 0x80) >> 7 & 0XF;
                int sign10=(request[3] & 0x40) >> 6 & 0XF;
                int sign11=(request[3] & 0x20) >> 5 & 0XF;
                int sign12=(request[3] & 0x10) >> 4 & 0XF;
                int sign13=(request[3] & 0x08) >> 3& 0XF;
                int sign14=(request[3] & 0x04) >> 2& 0XF;
                int sign15=(request[3] & 0x02) >> 1 & 0XF;
                int[] signs={sign1,sign2,sign3,sign4,sign5,sign6,sign7,sign8,sign9,sign10,sign11,sign12,sign13,sign14,sign15};
                byte[] data =new byte[15];
                // The magnitudes are request[4..18], so the frame must be at least 19 bytes long
                // or arraycopy throws.
                System.arraycopy(request, 4, data, 0, 15);
                int[] data1=new int[15];
                for (int i = 0; i < 15; i++) {
                    data1[i]=Utils.bytetoint(data[i]);
                }
                // Sign i applies to value i, so bit 0x80 of request[2] negates the value taken
                // from request[4].
                for (int i = 0; i < signs.length; i++) {
                    if (signs[i]==1) {
                        data1[i]=-1*data1[i];
                    }
                }
                System.out.println("temp1:"+sign1+",temp2:"+sign2+",temp3:"+sign3+",temp4："+sign4+",temp5:"+sign5+",temp6:"+sign6+",temp7:"+sign7+",temp8："+sign8);
                System.out.println("temp9:"+sign9+",temp10:"+sign10+",temp11:"+sign11+",temp12："+sign12+",temp13:"+sign13+",temp14:"+sign14+",temp15:"+sign15);
                int[] data2=new int[3];
                // The fifteen values form five pitch/yaw/row triples, each sent with its group
                // index 0 to 4; data2 is refilled before each send.
                for (int i = 0; i < 5; i++) {
                    System.arraycopy(data1, i*3, data2, 0, 3);
                    mBLEDevice.sendRawEulerangles(i,data2[0], data2[1], data2[2]);
                    L.i("DYK",""+i+"组"+"pitch:"+data2[0]+",yaw:"+data2[1]+",row:"+data2[2]);
                }

                break;
            case AccelerationMessage.HISTORICAL_HEART_RATE_PEAK_DATA://历史心率波峰数据返回
                Log.i(TAG,"历史心率波峰数据返回"+Arrays.toString(request));

                byte[] data3 =new byte[15];
                System.arraycopy(request, 2, data3, 0, 15);
                long[] notime=new long[3];
                boolean syncTime=false;
                // 每组5字节：年(4位)、月(4位)、日(5位)、时(5位)、分(6位)、秒(6位)、毫秒/5(10位)
                for (int i = 0; i < 3; i++) {
                    // Each group is five bytes starting at request[4]. Example group 0x25 0x8B
                    // 0x1E 0x28 0x64 gives year 2+2016=2018, month 5, day 17, hour (3<<2)|0=12,
                    // minute 30, second 10 and 100*5=500 ms, which builds "2018-5-17
                    // 12:30:10:500".
                    int year=((request[4+i*5] &0xff)>>4& 0XF)+2016;
                    int month=(request[4+i*5] & 0X0F) &0XF;
                    int day=((request[5+i*5] & 0xF8) >> 3)&0X1F;
                    int hour= (request[5+i*5] & 0X07) << 2 |((request[6+i*5] & 0xC0) >> 6)&0X03;
                    int minute=(request[6+i*5] & 0X3F)&0X3F;
                    int second=(request[7+i*5] & 0XFF)>>2;
                    int millisDiv5= (request[7+i*5] & 0X03)<< 8|(request[8+i*5] & 0XFF);
                    L.i(TAG,year+"年  "+month+" 月 "+day+" 日 "+hour+" 时  "+minute+" 分  "+second+" 秒 "+millisDiv5*5+" 毫秒 ");
                    String starttime=""+year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second+":"+millisDiv5*5;
                    try {
                        // The parsed Date is discarded; a ParseException is only printed, and the
                        // loop goes on.
                        sdf.parse(starttime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Month 0 clears the sync flag and 1 to 12 set it, while 13 to 15 leave it as
                    // the previous group set it.
                    if(month==0){
                        notime[i]=0;
                        syncTime=false;
                    }else{
                        if(month>0&&month<13){
                            syncTime=true;
                        }
                    }
                    // The string is forwarded for every group, including groups whose month is 0.
                    mBLEDevice.sendRawHearRatePeak(starttime);
                    if(syncTime){
                        // When the flag is set, a write with values 1 and 119 and an empty payload
                        // follows that group's string.
                        mBLEDevice.write((byte)1,(byte)119, new byte[0]);
                    }
                }
                break;
            case AccelerationMessage.REQUEST_MOVE_HISTORICAL_HEART_RATE_PEAK_DATA_POINTER://请求拖动历史数据指针
                L.i(TAG, "请求拖动历史心率波峰数据指针 "+Arrays.toString(UtilsTools.byteTo16String(request)));
                // The whole frame, header included, is handed on undecoded.
                mBLEDevice.sendRawHearRatePeakPointer(request);
                break;
            case AccelerationMessage.DEVICE_RAWHEARTRATE://心率
                /**
                 * 进行心率裸数据处理
                 */
                Log.i(TAG,"心率裸数据返回:"+Arrays.toString(request));
                mBLEDevice.sendRawHearRate(request);
                break;
            case AccelerationMessage.DEVICE_RAWACCELERATION://加速度裸数据
                /**
                 * 进行加速度数据裸数据处理
                 */
                Log.i(TAG,"加速度裸数据返回:"+Arrays.toString(request));
                byte[] data4 =new byte[18];
                // Bytes request[2..19] hold three 6-byte samples, so the frame needs at least 20
                // bytes.
                System.arraycopy(request, 2, data4, 0, 18);
                for (int i = 0; i < 3; i++) {
                    byte[] data5=new byte[6];
                    System.arraycopy(data4, i*6, data5, 0, 6);
                    // Utils.testtoint is called three times per sample, and elements 0, 1 and 2 of
                    // its results become the three values sent.
                    mBLEDevice.sendRawAcceleration(Utils.testtoint(data5)[0], Utils.testtoint(data5)[1], Utils.testtoint(data5)[2]);
                }
                break;

        }
    }

}
