package com.telsarix.v3mobileplus.interfaces;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Scan options passed across processes. Only the two flags, rootCheckScope and timeout travel in
 * the parcel; context does not.
 */
public class OptionsElement implements Parcelable
{

    //***********************************************************
    //
    // Field Variable
    //
    //***********************************************************
    public Context context;
    public boolean excludeDeletedApps;
    public boolean excludeExceptionApps;
    /**
     * The no-arg and parcel constructors start from 0 here. Instances from Builder start from the
     * Builder's defaults instead.
     */
    public int rootCheckScope = 0;
    public int timeout = 0;

    private OptionsElement(Builder builder)
    {
        // Only the reference is kept. The Context is not copied.
        this.context = Builder.readContext(builder);
        this.excludeDeletedApps = Builder.readExcludeDeletedApps(builder);
        this.excludeExceptionApps = Builder.readExcludeExceptionApps(builder);
        this.rootCheckScope = Builder.readRootCheckScope(builder);
        this.timeout = Builder.readTimeOut(builder);
    }

    public OptionsElement()
    {
    }

    /**********************************
     *            Builder             *
     **********************************/
    public static class Builder
    {
        private Context context;
        /**
         * Backs excludeDeletedApps, despite the field name.
         */
        private boolean threatAppsOn;
        private boolean exceptionAppsOn;
        /**
         * A Builder that never calls setRootCheckScope yields rootCheckScope 7, while new
         * OptionsElement() yields 0.
         */
        private int rootCheckScope = 7;
        private int timeout = 0;

        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * builder의 context를 반환한다.
         *
         * @param builder builder
         * @return builder의 context
         */
        public static Context readContext(Builder builder)
        {
            return builder.getContext();
        }

        /**
         * 위협 어플의 검사 옵션을 반환한다.
         *
         * @param builder builder
         * @return 위협 어플의 검사 옵션
         */
        public static boolean readExcludeDeletedApps(Builder builder)
        {
            return builder.getExcludeDeletedApps();
        }

        /**
         * 예외 어플을 검사 하는 옵션을 반환한다.
         *
         * @param builder builder
         * @return 예외 어플을 검사하는 옵션
         */
        public static boolean readExcludeExceptionApps(Builder builder)
        {
            return builder.getExcludeExceptionAppsOn();
        }

        /**
         * 루팅 검사 범위를 반환한다.
         *
         * @param builder builder
         * @return 루팅 검사 범위
         */
        public static int readRootCheckScope(Builder builder)
        {
            return builder.getRootCheckScope();
        }

        /**
         * 타임아웃 값을 반환한다.
         *
         * @param builder builder
         * @return 타임아웃 값
         */
        public static int readTimeOut(Builder builder)
        {
            return builder.getTimeOut();
        }

        /**********************************
         *            Getter              *
         **********************************/

        /**
         * @return current context
         */
        private Context getContext()
        {
            return context;
        }

        /**
         * 위협 어플 검사 유무
         *
         * @return 위협 어플 검사여부
         */
        private boolean getExcludeDeletedApps()
        {
            return threatAppsOn;
        }

        /**
         * 예외 어플 검사 유무
         *
         * @return 예외 어플 검사 여부
         */
        private boolean getExcludeExceptionAppsOn()
        {
            return exceptionAppsOn;
        }

        /**
         * 루팅 검사 범위
         *
         * @return 루팅 검사 범위
         */
        private int getRootCheckScope()
        {
            return rootCheckScope;
        }

        /**
         * 타임아웃
         *
         * @return 타임아웃 값
         */
        private int getTimeOut()
        {
            return timeout;
        }

        /**********************************
         *            Builder             *
         **********************************/

        /**
         * 주어진 옵션으로 OptionElement 객체 생성
         *
         * @return OptionElement
         * @throws IllegalStateException
         */
        public OptionsElement build() throws IllegalStateException
        {
            return new OptionsElement(this);
        }

        /**
         * setter
         *
         * @param value true or false
         *              위협 어플의 검사 유무를 설정한다.
         * @return current Builder
         */
        public Builder setExcludeDeletedApps(boolean value)
        {
            this.threatAppsOn = value;
            return this;
        }

        /**
         * setter
         *
         * @param value true or false
         *              예외 어플의 검사 유무를 설정한다.
         * @return current Builder
         */
        public Builder setExcludeExceptionApps(boolean value)
        {
            this.exceptionAppsOn = value;
            return this;
        }

        /**
         * setter
         *
         * @param value int값
         *              루팅 검사 범위를 설정한다.
         * @return current Builder
         */
        public Builder setRootCheckScope(int value)
        {
            this.rootCheckScope = value;
            return this;
        }

        /**
         * setter
         *
         * @param value 타임 아웃 값
         * @return current Builder
         */
        public Builder setTimeOut(int value)
        {
            this.timeout = value;
            return this;
        }

    }

    /**********************************
     *             Getter             *
     **********************************/
    public Context getContext()
    {
        return context;
    }

    public int getRootCheckScope()
    {
        return rootCheckScope;
    }

    public int getTimeout()
    {
        return timeout;
    }

    public boolean isExcludeDeletedApps()
    {
        return excludeDeletedApps;
    }

    public boolean isExcludeExceptionsApps()
    {
        return excludeExceptionApps;
    }

    @Override
    public String toString()
    {
        return "{threatDeletedAppsOn : " + this.excludeDeletedApps + ", exceptionAppsOn : " + this.excludeExceptionApps + ", rootCheckScope : " + this.rootCheckScope + ", timeout : " + this.timeout + "}";
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    /**
     * parcelable implements
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Booleans go as one byte each, 1 or 0. The order here must match the Parcel constructor
        // below.
        dest.writeByte((byte) (excludeDeletedApps ? 1: 0));
        dest.writeByte((byte) (excludeExceptionApps ? 1: 0));
        dest.writeInt(rootCheckScope);
        dest.writeInt(timeout);
    }

    public static final Parcelable.Creator<OptionsElement> CREATOR = new Parcelable.Creator<OptionsElement>() {
        public OptionsElement createFromParcel(Parcel source) {
            return new OptionsElement(source);
        }
        public OptionsElement[] newArray(int size) {
            return new OptionsElement[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes. context is left null, so callers must not rely
     * on getContext() after unparceling.
     */
    public OptionsElement(Parcel source)
    {
        // Any nonzero byte reads as true.
        this.excludeDeletedApps = source.readByte() != 0;
        this.excludeExceptionApps = source.readByte() != 0;
        this.rootCheckScope = source.readInt();
        this.timeout = source.readInt();
    }
}
