package com.nortevia.xecurekeypad;

/**
 * Both values are mutable statics, so changing them affects every keypad opened afterwards in the
 * process.
 */
public class XKConstants {
	
	/**
	 * 보안 키패드 요청시 개방 코드
	 * 자신의 앱에 맞도록 수정할 수 있음
	 * */
    public static int XKKeypadRequestCode = 50000;	
    
    /**
     * 보안 키패드 생성시 최대 길이
     * */
    public static int XKKeypadDefaultMaxLength = 100;
	
    /**
     * 보안 키패드가 설정된 Edittext에 대한 전송 파라미터명
     * */
    public static String XKKeypadParcelableParams = "KeypadParcelableParams";	

    /**
     * 보안 키패드 입력 타입 클래스
     * */
	public static class XKKeypadType
	{
		/**
		 * These strings are what XKCoreWrapper.getKeypadType passes to the native layer; the int
		 * codes below map onto them.
		 */
		public static final String QWERTY = "qwertysmart";									// 키보드를 생성하기 위한 타입
		public static final String NUMBER = "number";										// 키보드를 생성하기 위한 타입		
		public static final int XKKeypadTypeQwerty = 1;										// 키보드 타입
		public static final int XKKeypadTypeNumber = 0;										// 키보드 타입
	}
	    
	/**
	 * 보안 환경 생성과정에서 예외 처리를 위한 클래스
	 * */    
	public static class XKKeypadError
	{
		public static final int MakeIndexError = 200000;									// makeindex 오류
	}

	/**
	 * 보안 키패드 화면 타입 클래스
	 * */	
	public static class XKViewType
	{
		/**
		 * XKEditText opens XKKeypadFullView for FullView and XKKeypadView for any other value.
		 */
		public static final int XKViewTypeNormalView = 0;									// 작은 키패드
		public static final int XKViewTypeFullView = 1;										// 전체 화면을 가지는  키패드
	}
}
