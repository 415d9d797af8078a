/*
 * Routes screen-protection requests to a SecureViewApplication, chosen in one of two ways. When
 * the app's own Application class extends it, that object is used directly, and set,
 * setWithOptions and remove refuse to run. Otherwise the shared object from
 * SecureViewApplication.getInstance() is used, and every call quietly does nothing if that object
 * is null. Each public method first switches to the application context, so the superclass check
 * looks at the Application class rather than at an Activity. getDeviceId reports -999 whenever it
 * cannot ask either object.
 */
package com.telsarix.v3mobileplus.secureview;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
* 화면 보안 기능의 진입점.
*
* 첫번째 방법은 Application 클래스가 SecureViewApplication 을 상속하고 AndroidManifest.xml 에 등록하는 방법이다.
*
*<application
*    android:name="SecureViewApp">
*
* 두번째 방법은 SecureViewManager.getInstance().set
* 혹은 setWithOptions 를 호출하는 방법이다.
* 첫번째 방법을 사용한 경우 set, setWithOptions, remove 는 IllegalStateException 을 던진다.
* except() 로 등록된 클래스는 보호 대상에서 제외된다.
*/ 
public class SecureViewManager
{
    private static final String TAG = "SecureViewManager";
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private volatile static SecureViewManager instance = null;
    /**
     * 주어진 클래스가 SecureViewApplication 이거나 이를 상속하는지 검사한다.
     */
    private boolean checkSuperClass( Class currentClass )
    {
        // Walks up the class chain one superclass per call. For a plain android.app.Application
        // the chain runs Application, ContextWrapper, Context, Object, and ends when getSuperclass
        // returns null, giving false.
        if( currentClass.equals( SecureViewApplication.class ) )
            return true;

        if( currentClass.getSuperclass() != null )
            return checkSuperClass( currentClass.getSuperclass() );

        return false;
    }
    /**
     * 싱글턴 패턴의 구현.
     */
    public static SecureViewManager getInstance()
    {
        if( instance == null )
        {
            synchronized( SecureViewManager.class )
            {
                // This second null check runs under the class lock, so two threads that both saw
                // null at the outer check still create only one instance.
                if( instance == null )
                {
                    instance = new SecureViewManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param _context - application context
     * @return SecureViewApplication 을 상속한 경우 true, 그렇지 않은 경우 false
     */
    private boolean isSecureViewAppRegistered( Context _context )
    {
        // 조건을 충족한 경우 바로 리턴.
        if( checkSuperClass( _context.getClass() ) )
        {
            Log.d( TAG, "Application is registered in manifest using secureViewApp as superclass" );
            return true;
        }

        Log.d( TAG, "secureViewApp not initialized" );
        return false;
    }

    /**
     * 보안 기능에서 제외할 Activity 목록을 설정한다.
     * @param _context - 대상 Context
     * @param _activities - 새롭게 추가할 제외 대상 Activity List
     */
    public void except( Context _context, Class... _activities )
    {
    	Log.d( TAG, "SecureViewManager - except" );

        // isSecureViewAppRegistered needs the Application object, so an Activity or Service passed
        // in is replaced by its application context.
        Context context = _context.getApplicationContext();

        if( isSecureViewAppRegistered( context ) )
        {
            ( ( SecureViewApplication )context ).setExceptionClasses( _activities );
        }
        else
        {
            // Without manifest registration the exception list goes to the shared instance; if
            // there is none, the list is dropped without error.
            SecureViewApplication app = SecureViewApplication.getInstance();

            if( app != null )
            {
                app.setExceptionClasses( _activities );
            }
        }
    }

    /* 
     * Device ID 를 돌려준다. API 16 미만이거나 SecureViewApplication 이 없으면 -999 를 돌려준다.
     */ 
    public int getDeviceId(Context _context)
    {
    	Log.d( TAG, "SecureViewManager - getDeviceId" );
        // The API level is checked before the context is touched, so below API 16 the context is
        // never used.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN )
        {
        	Log.d(TAG, "API version too low, requires at least 16");
            return -999;
        }
        
        Context context = _context.getApplicationContext();

        if( isSecureViewAppRegistered( context ) )
        {
            return ( ( SecureViewApplication )context ).getDeviceId();
        }
        else
        {
            SecureViewApplication app = SecureViewApplication.getInstance();

            if( app != null )
            {
                return app.getDeviceId();
            }
        	
            // -999 also covers the case where no SecureViewApplication exists by either route, so
            // this value alone does not tell callers which case happened.
            return -999;
        }
    }

    /**
     * 더이상 모듈이 필요 없는 경우 해제한다.
     */
    public void remove( Context _context )
    {
    	Log.d( TAG, "SecureViewManager - remove" );

        Context context = _context.getApplicationContext();

        if( isSecureViewAppRegistered( context ) )
        {
            // Manifest registration and manual control exclude each other; this throws before any
            // release is attempted.
            throw new IllegalStateException( "Cannot remove when SecureViewApplication is registered in AndroidManifest.xml" );
        }

        SecureViewApplication app = SecureViewApplication.getInstance();

        if( app != null )
        {
            // releaseProtection receives the caller's own context, not the application context
            // taken above.
            app.releaseProtection( _context );
        }
    }

    /**
     * 보안 기능을 설정한다.
     *
     * 별도의 설정 없이 set() 을 호출하는 경우 탐지기능, 터치블록, FLAG_SECURE 기능이 모두 활성화 된다.
     * @param _context 대상 Context
     */
    public void set(Context _context)
    {
    	Log.d(TAG, "SecureViewManager - set");
        Context context = _context.getApplicationContext();


        if( isSecureViewAppRegistered( context ) )
        {
            throw new IllegalStateException( "Cannot set when SecureViewApplication is registered in AndroidManifest.xml" );
        }

        SecureViewApplication app = SecureViewApplication.getInstance();

        if( app != null )
        {
            // This is the same path as setWithOptions with all three flags true: detection, touch
            // block and FLAG_SECURE.
            app.enableProtection( _context, true, true, true );
        }
    }

    /**
     * 보안 기능을 선택적으로 설정한다.
     * @param _context 대상 Context
     * @param _isCheck 탐지기능의 활성 설정으로 false 설정시 탐지 기능을 동작하지 않도록 한다.
     * @param _isTouchBlock 터치블록 활성 설정으로 false 설정시 터치블록 기능을 사용하지 않도록 한다.
     * @param _isSecure FLAG_SECURE 대해 false 설정으로 FLAG_SECURE 에 대한 설정을 동작하지 않도록 한다.
     */
    public void setWithOptions(Context _context, boolean _isCheck, boolean _isTouchBlock, boolean _isSecure)
    {
        Log.d(TAG, "SecureViewManager - setWithOptions");

        Context context = _context.getApplicationContext();

        // The same exclusivity rule as in set applies: manifest registration makes this throw
        // before any option is applied.
        if (isSecureViewAppRegistered(context))
        {
            throw new IllegalStateException("Cannot set when SecureViewApplication is registered in AndroidManifest.xml");
        }

        SecureViewApplication app = SecureViewApplication.getInstance();

        if (app != null)
        {
            // As in set, the caller's original context is passed on, and a missing shared instance
            // makes the call a silent no-op.
            app.enableProtection( _context, _isCheck, _isTouchBlock, _isSecure );
        }
    }



}
