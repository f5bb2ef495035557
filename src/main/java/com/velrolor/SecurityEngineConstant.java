/*
 * Holds shared codes for the security engine: default key-server host, port and device-id strings,
 * proxy and network-monitor option codes, algorithm identifiers built by combining bit fields,
 * device and global attribute ids, and input-type codes for format-preserving encryption. Apart
 * from the DeviceType lookup there is no logic here. Callers pass these values around as plain
 * ints, and several different names share one value, so a value alone cannot tell them apart.
 */
package com.velrolor;

public class SecurityEngineConstant {
    public static final String SM_IBC_SERVER_TYPE = "www.keyserver.example";
    public static final String SM_UNION_SERVER_TYPE = "www.keyserver.example";
    public static final int SM_NTLS_SERVER_PORT_TYPE = 3000;
    /**
     * The port suffix of this host string matches SM_NTLS_SERVER_PORT_TYPE, so the two must be
     * changed together to stay consistent.
     */
    public static final String SM_NTLS_SERVER_TYPE = "www.keyserver.example:3000";
    public static final String SM_DEVICE_ID_TYPE = "myibc_device_id";

    // network monitor api
    /*! 设置静态字符串网络监听地址*/
    public static final int PROXY_NETWORK_MONITOR_SET = 0x1001;
    /*! 设置静态字符串网络监听地址的检测区间*/
    public static final int PROXY_NETWORK_MONITOR_INTERVAL_SET = 0x1002;


    /*! 管理平台通知*/
    public static final int PROXY_INST_NOTIFICATION_KICKOFF = 0x01;

    /**
     * Cipher codes combine an algorithm code with a block mode: ALG_CIPHER_SM4 0x50 |
     * ALG_CIPHER_BLOCK_ECB 0x3 gives 0x53, 0x50 | ALG_CIPHER_BLOCK_CBC 0x1 gives 0x51, and
     * ALG_CIPHER_AES128 0x10 | 0x3 gives 0x13.
     */
    public static final int ALG_CIPHER_SM4_ECB = 0x53; //  ECB模式下的SM4算法
    public static final int ALG_CIPHER_SM4_CBC = 0x51; // CBC模式下的SM4算法
    public static final int ALG_CIPHER_BLOCK_CBC = 0x1; // BLOCK 中CBC模式
    public static final int ALG_CIPHER_BLOCK_ECB = 0x3; // BLOCK 中ECB模式
    public static final int PROXY_PROTOCOL_HIDE = 0x06; // PROXY 中隐藏协议
    /**
     * SSE codes OR together ALG_SSE, an FF mode and a cipher code: 0xa0000000 | ALG_FF1 0x00020000
     * | 0x53 gives 0xa0020053, and using ALG_FF3 0x00030000 instead gives 0xa0030053. Because bit
     * 31 is set, all of these are negative as Java ints.
     */
    public static final int ALG_SSE_FF1 = 0xa0020000; //SSE  ff1
    public static final int ALG_SSE_FF1_SM4_ECB = 0xa0020053; //SSE  ff1_SM4_ECB
    public static final int ALG_SSE_FF3_SM4_ECB = 0xa0030053; //SSE  ff3_SM4_ECB
    public static final int ALG_SSE_FF1_AES128_ECB = 0xa0020013; //SSE  ff1_AES128_ECB
    public static final int ALG_SSE = 0xa0000000; //SSE
    public static final int ALG_FF1 = 0x00020000; //FF1
    public static final int ALG_FF3 = 0x00030000; //FF3
    public static final int SM_GLOBALATTRIBUTE_UNION_CLIENTID = 0x49; // UNION_CLIENTID
    public static final int SM_GLOBALATTRIBUTE_UNION_CLIENTSECRET = 0x4a; // UNION_CLIENTSECRET
    /**
     * PROXY_GROUP_PACKET and ALG_CIPHER_AES128 both equal 0x10, so which one a received 0x10 means
     * depends on where it is passed.
     */
    public static final int PROXY_GROUP_PACKET = 0x10;
    public static final int ALG_CIPHER_AES128 = 0x10; // AES128算法
    public static final int ALG_CIPHER_AES128_ECB = 0x13; // ECB模式下的AES128算法
    public static final int ALG_CIPHER_SM4 = 0x50; // SM4算法

    public static final int PROXY_OPTION_UDP_TEST_ADDR = 0x0011;
    public static final int PROXY_OPTION_UDP_TEST_PORT = 0x0012;

    /**
     * Device kinds, each holding a private int tag: 0 for ANDROID and 1 for ANDROID_PAD.
     */
    public  enum DeviceType {
        ANDROID(0),
        ANDROID_PAD(1);

        @SuppressWarnings("unused")
        DeviceType(int val) {
            this.val= val;
        }
        private final int val;
        /**
         * Maps the stored tag back to its constant, so each constant returns itself. The default
         * branch returns ANDROID for any tag other than 0 or 1, which neither constant holds.
         */
        public DeviceType getValue() {
            switch(val) {
                case 0:
                    return ANDROID;
                case 1:
                    return ANDROID_PAD;
                default:
                    return ANDROID;
            }
        }
    }


    /**
     * Attribute ids run consecutively from 0x1388 to 0x138d. Each SM_DEDVICEATTRIBUTE_ name
     * repeats the value of the SM_DEVICEATTRIBUTE_ name beside it, so either spelling selects the
     * same attribute.
     */
    public final static int SM_DEVICEATTRIBUTE_IBC_SERVER_TYPE = 0x1388;
    public final static int SM_DEDVICEATTRIBUTE_IBC_SERVER_TYPE = 0x1388;
    public final static int SM_DEVICEATTRIBUTE_KEY_SERVER_TYPE = 0x1389;
    public final static int SM_DEDVICEATTRIBUTE_KEY_SERVER_TYPE = 0x1389;
    public final static int SM_DEVICEATTRIBUTE_DEVICEID_TYPE = 0x138a;
    public final static int SM_DEDVICEATTRIBUTE_DEVICEID_TYPE = 0x138a;
    public final static int SM_DEVICEATTRIBUTE_NTLS_SERVER_TYPE = 0x138b;
    public final static int SM_DEDVICEATTRIBUTE_NTLS_SERVER_TYPE = 0x138b;
    public final static int SM_DEVICEATTRIBUTE_NTLS_SERVER_PORT_TYPE = 0x138c;
    public final static int SM_DEDVICEATTRIBUTE_NTLS_SERVER_PORT_TYPE = 0x138c;
    public final static int SM_DEVICEATTRIBUTE_SUPPORT_GMSSL_TYPE = 0x138d;
    public final static int SM_DEDVICEATTRIBUTE_SUPPORT_GMSSL_TYPE = 0x138d;

    public final static int SM_GLOBALATTRIBUTE_MACHINEAGENT = 0x31;
    public final static int SM_GLOBALATTRIBUTE_MACHINENAME = 0x51;

    /*! NTLS接口调用统一的参数定义*/
    public static final int FPE_INPUT_NUMBER = 0x1;
    /**
     * Codes 0x1 through 0xd follow declaration order, and IDCARD comes next at 0xF.
     */
    public static final int FPE_INPUT_STRING = 0x2;
    public static final int FPE_INPUT_IPV4 = 0x3;
    public static final int FPE_INPUT_IPV6 = 0x4;
    public static final int FPE_INPUT_TIMESTAMP = 0x5;
    public static final int FPE_INPUT_STR_BASE10 = 0x6;
    public static final int FPE_INPUT_STR_BASE52 = 0x7;
    public static final int FPE_INPUT_STR_BASE62 = 0x8;
    public static final int FPE_INPUT_STR_BASE95 = 0x9;
    public static final int FPE_INPUT_ENCODED = 0xa;
    public static final int FPE_INPUT_STR_GBK = 0xb;
    public static final int FPE_INPUT_STR_UNICODE = 0xc;
    public static final int FPE_INPUT_STR_UTF8 = 0xd;
    public static final int FPE_INPUT_IDCARD = 0xF;
    /**
     * EMAIL_822_LOWC takes the lower code 0x10 even though it is declared after EMAIL_822 at 0x11.
     */
    public static final int FPE_INPUT_EMAIL_822 = 0x11;
    public static final int FPE_INPUT_EMAIL_822_LOWC = 0x10;
    public static final int FPE_INPUT_STR_GBK_CN = 0x12;
    public static final int FPE_INPUT_STR_UNICODE_CN = 0x13;
    public static final int FPE_INPUT_STR_UTF8_CN = 0x14;
    // for 32bit integer
    public static final int FPE_INPUT_INT32 = 0x15;
    // for 64bit integer
    public static final int FPE_INPUT_INT64 = 0x16;
    /**
     * These are declared out of numeric order: B32 is 0x1b, B64 is 0x1c, B32_NORM is 0x1d and
     * B64_NORM is 0x1e, so each NORM code sits two above its plain width.
     */
    public static final int FPE_INPUT_IEEE754_B64_NORM = 0x1e;
    public static final int FPE_INPUT_IEEE754_B64 = 0x1c;
    public static final int FPE_INPUT_IEEE754_B32 = 0x1b;
    public static final int FPE_INPUT_IEEE754_B32_NORM = 0x1d;
}
