// Stand-in for the vendor display-session service's enums. The service and its clients exchange
// SessionState and WfdEvent by ordinal.
package com.qualcomm.wfd;

public class WfdEnums {
    public enum WFDDeviceType {
        SOURCE(0), PRIMARY_SINK(1), SECONDARY_SINK(2), SOURCE_PRIMARY_SINK(3), UNKNOWN(-1);

        private final int mCode;

        WFDDeviceType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    public enum SessionState {
        INVALID, INITIALIZED, IDLE, ESTABLISHED, PLAY, PAUSE, TEARDOWN
    }

    public enum WfdEvent {
        HDCP_CONNECT_FAIL, HDCP_RUNTIME_ERROR
    }

    public enum PreferredConnectivity {
        P2P, TDLS
    }

    public enum ErrorType {
        INVALID_ARG(-2), NOT_INITIALIZED(-3), ALREADY_INITIALIZED(-4), INCORRECT_STATE(-5);

        private final int mCode;

        ErrorType(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }
}
