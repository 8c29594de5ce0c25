package com.norverex.core.integration.jswitch;

import com.norverex.core.Log;
import com.norverex.core.integration.jswitch.packet.Packet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles server ack/err codes.
 */
public class ResponseInterpreter
{
    /** Server ack/err codes. */
    public static final int CODE_OK                            =  0; //message sent successfully.
    /**
     * Codes run from 0 to 33 with no gaps. onResponse treats only CODE_OK, CODE_DELIVERED and
     * CODE_END_OF_MESG_STORED as success; every other code is logged as a warning.
     */
    public static final int CODE_INTERNAL_CODE                 =  1;
    public static final int CODE_NO_SUCH_WHATEVER              =  2; //group or file not found.
    public static final int CODE_NOT_A_MEMBER                  =  3; //user is not sub to the group.
    public static final int CODE_DELIVERED                     =  4; //message delivered successfully.
    public static final int CODE_NOT_DELIVERED                 =  5; //message not delivered.
    public static final int CODE_SFE_NOT_AVAILABLE             =  6; //SafetyFilterEngine plugin is not available.
    public static final int CODE_STATS_IF_NOT_AVAILABLE        =  7; //StatsInterface plugin is not available.
    public static final int CODE_END_OF_MESG_STORED            =  8;
    public static final int CODE_UNABLE_TO_STORE_OFFLINE_MESG  =  9;
    public static final int CODE_RESEND_CURRENT_MESG           = 10;
    public static final int CODE_GROUP_ALREADY_EXISTS          = 11;
    public static final int CODE_CONTACT_ALREADY_EXISTS        = 12;
    public static final int CODE_NOT_ALLOWED                   = 13;
    public static final int CODE_BRIDGING_NOT_AVAILABLE        = 14;
    public static final int CODE_THROTTLED                     = 15;
    public static final int CODE_SUB_ALREADY_EXIST             = 16;
    public static final int CODE_GROUP_FULL                    = 17;
    public static final int CODE_BANNED                        = 18; //banned from group.
    public static final int CODE_PAY_GROUP                     = 19;
    public static final int CODE_TOO_MANY_GROUPS               = 20; //groups limit exceeded.
    public static final int CODE_LOGIN_INCORRECT               = 21; //username/password are not registered or incorrect.
    public static final int CODE_CONTACT_LIST_FULL             = 22; //Contact list full
    public static final int CODE_CONTACT_SUPPORT               = 23; //Contact support
    public static final int CODE_LOGON_SUSPENDED               = 24; //Logon suspended
    public static final int CODE_LOGON_BARRED                  = 25; //Logon barred
    public static final int CODE_GROUP_NOT_FOUND               = 26;
    public static final int CODE_TOO_MUCH_DATA_QUEUED          = 27; //Too much data queued

    public static final int CODE_TP_SESSION_EXPIRED             = 28; //Norverex session ID expired
    public static final int CODE_TP_SESSION_GHOSTED             = 29; //Norverex session ID broken
    public static final int CODE_TP_SESSION_UNKNOWN             = 30; //Norverex session ID unknown

    public static final int CODE_RESUME_OTHER_IP                = 31; //Resume connection to other IP
    public static final int CODE_RECONNECT_OTHER_IP             = 32; //Reconnect to other IP

    public static final int CODE_INSUFFICIENT_PRIVILEGES        = 33;



    //------------------------------------------------------------------------------------------------------------------

    private static final String TAG = "ResponseInterpreter";

    public static final int TYPE_CODE    = 0;
    public static final int TYPE_MESSAGE = 1;

    /** identifies which kind of request a response belongs to. */
    public static final int WHAT_SUBSCRIBE_TO_GROUP = 1;
    public static final int WHAT_UNSUB_GROUP        = 4;
    public static final int WHAT_GROUP_INVITE       = 10;

    /**
     * The WHAT_ values are declared out of numeric order. Between them, 0 through 25 each appear
     * exactly once, so the next free value is 26.
     */
    public static final int WHAT_MESG               = 11;
    public static final int WHAT_CREATE_GROUP       = 2;
    public static final int WHAT_UPDATE_PRESENCE    = 5;
    public static final int WHAT_UPDATE_NICKNAME    = 6;
    public static final int WHAT_UPDATE_CONTACT     = 3;
    public static final int WHAT_UPDATE_STATUS_MESG = 7;
    public static final int WHAT_DEST_QUERY         = 9;
    public static final int WHAT_SUB_QUERY          = 18;

    public static final int WHAT_ADD_CONTACT             = 0;
    public static final int WHAT_CONTACT_AUTHORISATION   = 8;

    public static final int WHAT_BRIDGING_MESG  = 15;
    public static final int WHAT_BRIDGING       = 14;
    public static final int WHAT_STATS_LOGGING  = 13;
    public static final int WHAT_MESG_STORE     = 12;

    public static final int WHAT_GROUP_ADMIN = 19;
    public static final int WHAT_URL_REQUEST = 20;
    public static final int WHAT_URL_ERROR   = 21;
    public static final int WHAT_IGNORE      = 22;
    public static final int WHAT_ICON        = 23;
    public static final int WHAT_LOGON       = 24;
    public static final int WHAT_AD_ACTION   = 25;

    public static final int WHAT_BRI         = 16;
    public static final int WHAT_PLS         = 17;

    /** interfaces for interpreting pkt status words */
    public interface ICustomInterpreter
    {   
        /** Intercept response.
         * @param msgId The message ID associated with this response.
         * @param what The word containing the action that code/status belongs to.
         * @param code The JSwitch code for the response.
         * @param timestamp The response timestamp.
         * @param response Additional response data.
         * @return TRUE if you're done with the response, which unregisters this interpreter and its unacked packet; FALSE to keep it registered.
         */
        public boolean onResponse (final long msgId, final int what, final int code, final long timestamp, final String response);
    }


    //------------------------------------------------------------------------------------------------------------------


    public class UnackedPacket
    {
        /**
         * The message ID, which onResponse and removeAckedPacket compare against to find this
         * packet.
         */
        private final long   mPacketId;
        private final Packet mPacket;

        public UnackedPacket (final long packetId, final Packet packet)
        {
            mPacketId = packetId;
            mPacket   = packet;
        }

        public Packet getPacket ()
        {
            return mPacket;
        }

        public long getPacketId ()
        {
            return mPacketId;
        }
    }


    //------------------------------------------------------------------------------------------------------------------


    private static final Vector     mUnackedPackets       = new Vector();
    /**
     * Keyed by the message ID boxed as a Long, so a fresh new Long(msgId) finds the entry by
     * value. Both collections are static, so every instance of this class shares them.
     */
    private static final Hashtable  mCustomInterpreters   = new Hashtable();

    /**
     * Called when an ack message is received from the server.
     * @param msgId The message that this ack is referring to
     * @param what The kind of request the ack belongs to
     * @param code The JSwitch status code
     * @param timestamp The response timestamp
     * @param response Additional response data
     */
    public void onResponse (final long msgId, final int what, final int code, final long timestamp, final String response)
    {
        // Every response is logged, whether or not an interpreter is registered for its ID.
        if (code == CODE_OK || code == CODE_DELIVERED || code == CODE_END_OF_MESG_STORED)
        {
            Log.v(TAG, "OK  : what=" + what + " status=" + code + ", messageId=" + msgId);
        }
        else
        {
            Log.w(TAG, "WARN: what=" + what + " status=" + code + ", messageId=" + msgId);
        }

        // check to see if there's a custom interpreter
        boolean bResult = false;
        ICustomInterpreter customInterpreter;

        // The lock is held only for the lookup. The interpreter then runs outside it, so a slow
        // callback does not block other threads that register or clear interpreters.
        synchronized (mCustomInterpreters)
        {
            customInterpreter = (ICustomInterpreter)mCustomInterpreters.get(new Long(msgId));
        }

        // With no interpreter the response is only logged. Packets are tracked only when an
        // interpreter is registered, so the unacked list is left alone.
        if (customInterpreter != null)
        {
            try
            {
                bResult = customInterpreter.onResponse(msgId, what, code, timestamp, response);
            }
            catch (final OutOfMemoryError e)
            {
                throw e;
            }
            catch (final Throwable e)
            {
                Log.e(TAG, "onResponse", e);
            }

            // Removal takes two separately locked steps. Another thread may briefly see the
            // interpreter gone while its packet is still queued.
            if (bResult)
            {
                synchronized (mCustomInterpreters)
                {
                    mCustomInterpreters.remove(new Long(msgId));
                }

                removeAckedPacket (msgId);
            }
        }
    }

    /**
     * Drops every pending packet and interpreter without calling them. Responses that arrive later
     * for those IDs are only logged.
     */
    public void clearOutgoingMessages ()
    {
        synchronized (mUnackedPackets)
        {
            mUnackedPackets.removeAllElements();
        }

        synchronized (mCustomInterpreters)
        {
            mCustomInterpreters.clear();
        }
    }

    /**
     * A null interpreter records nothing, not even the packet. Registering the same ID twice
     * replaces the interpreter but adds a second packet entry, and one successful response removes
     * only one of them.
     */
    public void registerCustomInterpreter (final long messageId, final Packet messagePacket, final ICustomInterpreter interpreter)
    {
        if (interpreter != null)
        {
            synchronized (mUnackedPackets)
            {
                mUnackedPackets.addElement(new UnackedPacket(messageId, messagePacket));
            }

            synchronized (mCustomInterpreters)
            {
                mCustomInterpreters.put(new Long(messageId), interpreter);
            }
        }
    }

    /**
     * Returns the shared live Vector, not a copy. Callers that iterate it should synchronize on
     * it, as this class does.
     */
    public Vector getUnackedPackets ()
    {
        return mUnackedPackets;
    }

    /**
     * Removes only the first entry with a matching ID. If nothing matches, the list is unchanged.
     */
    public void removeAckedPacket (final long messageId)
    {
        synchronized (mUnackedPackets)
        {
            for (int i = 0; i < mUnackedPackets.size(); i++)
            {
                final UnackedPacket unacked = (UnackedPacket)mUnackedPackets.elementAt(i);

                if (unacked.getPacketId() == messageId)
                {
                    mUnackedPackets.removeElementAt(i);
                    return;
                }
            }
        }
    }
}
