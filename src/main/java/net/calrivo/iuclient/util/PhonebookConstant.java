/*
 * Holds integer codes for SMS box types and send statuses, plus two action name strings.
 */
package net.calrivo.iuclient.util;

public class PhonebookConstant {
	
	public static final int SMS_TYPE_ALL = 0;// 全部
    public static final int SMS_TYPE_INBOX = 1;// 收件箱
    public static final int SMS_TYPE_SENT = 2;// 发件箱
    public static final int SMS_TYPE_DRAFT = 3;// 草稿
    public static final int SMS_TYPE_OUTBOX = 4;// 准备发送
    public static final int SMS_TYPE_FAILED = 5;// 发送失败
    public static final int SMS_TYPE_QUEUED = 6;// 排队中
    // 0 complete, 64 pending, 128 failed
    public static final int SMS_STATUS_COMPLATE = 0;
    public static final int SMS_STATUS_PENDING = 64;// 发送中
    public static final int SMS_STATUS_FAILED = 128;// 发送失败
    /**
     * -1 lies outside the 0, 64 and 128 send statuses, so received messages are kept apart from
     * sent ones.
     */
    public static final int SMS_STATUS_RECEIVE = -1;// 接受的消息
    
    
    public static final String ACTION_SEND_SMS="rdm_send_sms";
    public static final String ACTION_SEND_SMS_RESULT="rdm_send_sms_result";
}
