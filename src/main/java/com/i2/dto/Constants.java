package com.i2.dto;

/**
 * Shared file names and numeric error codes. Because these final fields are compile-time
 * constants, Java copies their values into every class that reads them, so after changing a value,
 * recompile all users too.
 */
public class Constants {

	/**
	 * Bare file names with no directory part. Opened as they stand, Java resolves them against the
	 * process working directory.
	 */
	public final static String AGENT_CONFIG_FILE = "dtoagent.conf";
	public final static String SYNCHOST_CONFIG_FILE = "dtoreg.conf";
	public final static String SYSTEM_CONFIG_FILE = "system.conf";
	public final static String ES_CONFIG_FILE = "es.conf";
	public final static String ES_HISTORY_CONFIG_FILE = "esHistory.conf";
	public final static String AUTH_FILE = "auth.conf";
	public final static String ETCD_CONFIG_FILE = "regdto.conf";
	public final static String CCPROXY_CONFIG_FILE = "drid.conf";

	public final static String PEM_FILE = "i2.pem";
	public final static String JKS_FILE = "i2.jks";

	public final static String IN_FILE = "in";
	public final static String OUT_FILE = "out";
	/**
	 * 定义密钥关键字
	 */
	public final static String PRIVATE_KEY = "_private_key.pem";
	/**
	 * With PRIVATE_KEY, these are suffixes that begin with an underscore. Appended to
	 * KEY_PREFIX_WORK they give i2_private_key.pem and i2_public_key.pem.
	 */
	public final static String PUBLIC_KEY = "_public_key.pem";
	public final static String KEY_PREFIX_WORK = "i2";
	public final static String KEY_PREFIX_CERT = "cert";
	public final static String CERT_FILE_NAME = "i2_cert.p12";
	public final static String CERT_ALIAS = "i2dto_cert";
	
	/** WindowsI/O相关错误码 **/
	public final static int ERROR_FILE_NOT_FOUND = 2;
	/**
	 * These follow the Win32 system error code values (ERROR_FILE_NOT_FOUND is 2,
	 * ERROR_ACCESS_DENIED is 5), so they must not be renumbered.
	 */
	public final static int ERROR_PATH_NOT_FOUND = 3;
	public final static int ERROR_ACCESS_DENIED = 5;
    public final static int ERROR_NOT_ENOUGH_MEMORY = 8;
    public final static int ERROR_OUTOFMEMORY = 14;
    public final static int ERROR_INVALID_DRIVE = 15;
    public final static int ERROR_NO_MORE_FILES = 18;
    public final static int ERROR_WRITE_PROTECT = 19;
    public final static int ERROR_CRC = 23;
    public final static int ERROR_WRITE_FAULT = 29;
    public final static int ERROR_SHARING_VIOLATION = 32;
    public final static int ERROR_LOCK_VIOLATION = 33;
    
    
    /** 判断相同或冲突 **/
    public final static int ERROR_FILE_SAME = 2001;
    /**
     * Outcomes of comparing files rather than failures, kept in 2001 to 2004, apart from the
     * operation codes that start at 3000.
     */
    public final static int ERROR_FILE_NEW = 2002;
    public final static int ERROR_FILE_UPDATE = 2003;
    public final static int ERROR_FILE_RETRY = 2004;

	/** 操作相关错误码 **/
	public final static int ERROR_CONNECT_STORAGE = 3000;
	/**
	 * Codes are grouped by range: 3000 operations, 3010 tasks, 3101 RPC, 3201 agent, 3301 sync
	 * host, 3321 sync rules, 3331 download rules. Give a new code an unused value inside its own
	 * group so meanings never overlap.
	 */
	public final static int ERROR_WIRTE_INNERDB = 3001;
	public final static int ERROR_PROCESS_FILE = 3002;
	public final static int ERROR_UPLOAD_FILE = 3003;
	public final static int ERROR_DELETE_FILE = 3004;
	public final static int ERROR_DOWNLOAD_FILE = 3005;
	public final static int ERROR_UNCOMPRESS_FILE = 3006;
	
	public final static int ERROR_TASK_EXIST = 3010;
	public final static int ERROR_TASK_NOEXIST = 3011;
	public final static int ERROR_TASK_RUNNING = 3012;
	public final static int ERROR_TASK_STOPPED = 3013;
	public final static int ERROR_TASK_WRONGID = 3014;
	
	/**RPC请求相关错误码**/
	public final static int ERROR_RPC_CCUUID_WRONG = 3101;
	public final static int ERROR_RPC_AUTH_FAIL = 3102;
	public final static int ERROR_RPC_MACHINEUUID_WRONG = 3103;
	public final static int ERROR_RPC_INVALID_TOKEN = 3104;
	public final static int ERROR_RPC_LOCKED = 3105;
	public final static int ERROR_RPC_CHECK_FAIL = 3106;

	/**agent dto相关错误码**/
	public final static int ERROR_AGENT_SAVE_FAIL = 3201;
	public final static int ERROR_AGENT_DELETE_FAIL = 3202;
	public final static int ERROR_AGENT_CONFFILE_EXIST = 3203;
	public final static int ERROR_AGENT_CONFFILE_NONEXIST = 3204;
	public final static int ERROR_AGENT_PARAM_WRONG = 3205;
	public final static int ERROR_AGENT_START_FAIL = 3206;
	public final static int ERROR_AGENT_STOP_FAIL = 3207;
	public final static int ERROR_AGENT_CONNECT_MONGODB_FAIL = 3208;

	/**同步主机相关错误码**/
	public final static int ERROR_SYNCHOST_SAVE_FAIL = 3301;
	public final static int ERROR_SYNCHOST_DELETE_FAIL = 3302;
	public final static int ERROR_SYNCHOST_CONFFILE_EXIST = 3303;
	public final static int ERROR_SYNCHOST_CONFFILE_NONEXIST = 3304;
	public final static int ERROR_SYNCHOST_PARAM_WRONG = 3305;
	public final static int ERROR_SYNCHOST_CONNECT_MONGODB_FAIL = 3306;
	public final static int ERROR_SYNCHOST_MODIFY_FAIL = 3307;

	/**同步策略相关错误码**/
	public final static int ERROR_SYNRULE_PARAM_WRONG = 3321;
	public final static int ERROR_SYNRULE_EXIST = 3322;
	public final static int ERROR_SYNRULE_NONEXIST = 3323;
	public final static int ERROR_SYNRULE_START_FAIL = 3324;
	public final static int ERROR_SYNCRULE_STOP_FAIL = 3325;

	/**下载策略相关错误码**/
	public final static int ERROR_DOWNRULE_PARAM_WRONG = 3331;
	public final static int ERROR_DOWNRULE_EXIST = 3332;
	public final static int ERROR_DOWNRULE_NONEXIST = 3333;
	public final static int ERROR_DOWNRULE_START_FAIL = 3334;
	public final static int ERROR_DOWNRULE_STOP_FAIL = 3335;
	public final static int ERROR_RULE_NAME_EXIST = 3336;
	public final static int ERROR_SAVE_LIFECYCLE_RULE = 3337;

	public final static int ERROR_INVALID_ENCRYPT_PASS = 3338;
	
	public final static int ERROR_LICENSECHECK_FAIL = 3400;

	public final static int ERROR_DIR_NONEXIST = 3500;

	public final static int ERROR_STORAGE_UNSUPPORT_USERMETA = 3600;

	public final static int ERROR_KEY_NOT_EXISTS = 3701;
	public final static int ERROR_KEY_NOT_MATCH = 3702;
	public final static int ERROR_KEY_RANDOM_NOT_MATCH = 3703;
	public final static int ERROR_KEY_RENEWAL_FAIL = 3704;
	/** 未知错误码 **/
	public static int ERROR_UNKNOWN = 9999;
	
	/**特殊错误码**/
	public final static int ERROR_NOTE_FTPFILE_MESSAGE_FAIL = 8887;
	public final static int ERROR_ARCHIVE_RECORD_FAIL = 8888;
	public final static int ERROR_CURRENT_VERSION = 8889;
	public final static int ERROR_VERSION = 8890;
	public final static int ERROR_CALL_RPC = 8891;
	public final static int ERROR_GET_DOWNLOAD_URL = 8892;
	public final static int ERROR_ADD_BACKUP_RECORD_FAIL = 8893;
	public final static int ERROR_ES_CONFFILE_NONEXIST = 8894;
	public final static int ERROR_NO_BACKUP_PATH = 8895;
	
	
	
}
