/*
 * Keeps one process-wide access token for the Xplorer service and tells registered listeners when
 * it is validated, replaced or fails. A token handed to initialize is checked on a background
 * thread by TokenManagerInitializeTask, which reports back through onInitializeTokenValidated,
 * onInitializeNewTokenAcquired or onInitializeTokenException. generateNewToken instead runs a
 * connect task with this manager as one of its listeners, so results arrive in onConnectToXplorer
 * or onExceptionFromGXPXplorer. Two volatile flags mark an initialization and a new-token request
 * in progress; the callbacks clear them, and getToken hides the token while initialization runs.
 * disconnect starts a logout task, then blanks the token and the stored credentials.
 */
package com.valnera.gxp.mobile.gxpxplorer.androidsdk.TokenManager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.SystemInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.AbstractGXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXPlorerTokenListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.listener.GXPXplorerListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerEventType;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTask;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskConnectToXplorer;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.task.GXPXplorerTaskTokenLogout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends the listener base class so that it can subscribe to its own connect tasks and update the
 * token before passing results on.
 */
public class TokenManager extends AbstractGXPXplorerListener {
    private static final String LOG_TAG = TokenManager.class.getSimpleName();

    private Context mAppContext;

    private final Object mTokenInitLock = new Object();

    private static TokenManager mInstance;

    private volatile boolean mTokenInitilizationInProgress;

    private volatile boolean mTokenAcquiringNewTokenInProgress;

    /**
     * Static and copy-on-write, so callbacks on background threads can iterate the list while
     * other code adds or removes listeners, without a ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<GXPXplorerListener> mListeners = new CopyOnWriteArrayList<GXPXplorerListener>();

    /**
     * An empty string means no token. The field is written by callbacks on background threads and
     * read by getToken, hence volatile.
     */
    private volatile String mToken;

    private String mSecurityProvider;

    private String mOnSceneWhoAmIUserId;

    private String mCatalogId;

    private boolean mIsOpsViewSupported;

    private boolean mIsMarkerServiceSupported;

    private GXPXplorerTask mConnectTask;

    private ConnectionInfo mConnectionInfo;

    private static CopyOnWriteArrayList<GXPXPlorerTokenListener> mGxpXlorerTokenListeners = new CopyOnWriteArrayList<GXPXPlorerTokenListener>();


    /**
     * Starts with an empty token and a fresh ConnectionInfo, so mToken.isEmpty() and the
     * connection-info getters work before any token or settings arrive.
     */
    private TokenManager(Context appContext) {
        mAppContext = appContext;
        mToken = "";
        mTokenInitilizationInProgress = false;
        mTokenAcquiringNewTokenInProgress = false;
        mConnectionInfo = new ConnectionInfo();
        mIsMarkerServiceSupported = false;
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed to
     * later calls are ignored.
     */
    public static synchronized TokenManager getInstance(Context appContext) {
        if (mInstance == null) {
            mInstance = new TokenManager(appContext);
        }
        return mInstance;
    }

    /**
     * Always replaces the stored settings, including the connection info. Validation starts only
     * for a non-empty token and only when no initialization is running, so a second call during a
     * check updates the fields but starts no second check. A null or empty token leaves the
     * current token untouched.
     */
    public void initialize(String securityProvider, String catalogId, String existingToken, String onSceneWhoAmIUserId, boolean isOpsviewSystem, ConnectionInfo mConnectionInfoArgs) {
        mCatalogId = catalogId;
        mSecurityProvider = securityProvider;
        mIsOpsViewSupported = isOpsviewSystem;
        mOnSceneWhoAmIUserId = onSceneWhoAmIUserId;
        mConnectionInfo = mConnectionInfoArgs;

        if (existingToken != null && !existingToken.isEmpty()) {
            if (!mTokenInitilizationInProgress) {
            	mTokenInitilizationInProgress = true;
                validateToken(existingToken);
            }
        }
    }

    public boolean isTokenInitilizationInProgress() {
        return mTokenInitilizationInProgress;
    }
    
    public boolean isAcquiringNewTokenInProgress(){
    	return mTokenAcquiringNewTokenInProgress;
    }

    public void addListener(GXPXplorerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void register(GXPXPlorerTokenListener listener) {
        if (listener != null) {
            if (!mGxpXlorerTokenListeners.contains(listener)) {
                mGxpXlorerTokenListeners.add(listener);
            }
        }
    }

    public void unregister(GXPXPlorerTokenListener listener) {
        if (listener != null) {
            mGxpXlorerTokenListeners.remove(listener);
        }
    }

    /**
     * Runs the check on a new plain Thread, so the onInitialize callbacks and the listener
     * notifications they make happen off the calling thread. If the connection info is not ready,
     * no thread is started.
     */
    private void validateToken(String existingToken) {
        if (ConnectionInfo.readyToConnect(mConnectionInfo)) {
            TokenManagerInitializeTask task = new TokenManagerInitializeTask(
                    existingToken,
                    mSecurityProvider,
                    mConnectionInfo,
                    mAppContext
            );
            Thread t = new Thread(task);
            t.start();
        }
    }

    /**
     * The SystemInfo sent to listeners is built from the settings stored by initialize plus the
     * validated token. General listeners are notified first, then token listeners.
     */
    protected void onInitializeTokenValidated(String validatedToken) {    	
    	mTokenInitilizationInProgress = false;
        Log.d(LOG_TAG, "Existing token validated");
        mToken = validatedToken;
        SystemInfo info = new SystemInfo();
        info.setOpsviewSupported(mIsOpsViewSupported);
        info.setXplorerToken(mToken);
        info.setOnSceneWhoAmIUserId(mOnSceneWhoAmIUserId);
        info.setXplorerCatalogId(mCatalogId);
        info.setXplorerSecurityProvider(mSecurityProvider);

        for (GXPXplorerListener listener : mListeners) {
        	listener.onConnectToXplorer(info);
        }
        
        for (GXPXPlorerTokenListener listener : mGxpXlorerTokenListeners) {
            listener.onTokenValidated();
        }
        
    }

    /**
     * Unlike onInitializeTokenValidated, the token and the settings are taken from the server
     * response rather than from the values passed to initialize.
     */
    protected void onInitializeNewTokenAcquired(SystemInfo info) {    	
    	mTokenInitilizationInProgress = false;
    	Log.d(LOG_TAG, "onInitializeNewTokenAcquired : new token acquired upon initialization");        
        this.newTokenAcquired(info);
    }

    /**
     * The held token is left unchanged, and only the general listeners hear about the failure;
     * token listeners are not called.
     */
    protected void onInitializeTokenException(Exception tokenValidationException) {
    	mTokenInitilizationInProgress = false;
    	String error = "Failed to initialize existing token: " + tokenValidationException.getMessage();
        Log.w(LOG_TAG, error);
        for (GXPXplorerListener listener : mListeners) {
            listener.onExceptionFromGXPXplorer(tokenValidationException);
        }  
    }

    /**
     * The user id and the ops-view flag are read through static SystemInfo getters, not from the
     * info instance passed in. General listeners are notified before token listeners.
     */
    private void newTokenAcquired(SystemInfo info) {
        mToken = info.getXplorerToken();
        mCatalogId = info.getXplorerCatalogId() ;
        mSecurityProvider = info.getXplorerSecurityProvider();
        mOnSceneWhoAmIUserId = SystemInfo.getOnSceneWhoAmIUserId();
        mIsMarkerServiceSupported = info.isMarkerServiceSupported();
        mIsOpsViewSupported = SystemInfo.getIsOpsviewSupportedSystem();
    	Log.d(LOG_TAG, "newTokenAcquired: New token acquired");
        for (GXPXplorerListener listener : mListeners) {            
            listener.onConnectToXplorer(info);
        }  
        
        for(GXPXPlorerTokenListener listener:mGxpXlorerTokenListeners){
            listener.onNewTokenAcquired(info);
        }
    }

    /**
     * Returns an empty string while an initialization check runs, even if a token is held. For
     * example, with "abc" stored and a validation in progress, the result is "".
     */
    public String getToken() {
        if (validTokenExists()) {
            return mToken;
        } else {
            return "";
        }
    }

    /**
     * Does nothing while a request is already running or when connectionInfo is not ready to
     * connect. Otherwise it sets the flag, stores the connection info and runs a connect task.
     * This manager is added as a listener, so the result reaches onConnectToXplorer or
     * onExceptionFromGXPXplorer, which clear the flag. Any extra listeners passed in are added to
     * the same task.
     */
    public void generateNewToken(ConnectionInfo connectionInfo, List<GXPXplorerListener> listeners) {
    	Log.d(LOG_TAG, "in generateNewToken : existing token stored in token manager is " + (mToken.isEmpty() ? "empty" : "set"));
    	if(!mTokenAcquiringNewTokenInProgress){
    		Log.d(LOG_TAG, "Acquiring new token ");
    		try {
    		    // Anything passed in needs to be ready to connect
                if (ConnectionInfo.readyToConnect(connectionInfo)) {
                    mTokenAcquiringNewTokenInProgress = true;
                    mConnectionInfo = connectionInfo;
                    mConnectTask = new GXPXplorerTaskConnectToXplorer();
                    mConnectTask.setConnectionInfo(connectionInfo);
                    mConnectTask.setApplicationContext(mAppContext);
                    mConnectTask.addListener(this);
                    if (listeners != null) {
                        for (GXPXplorerListener listener : listeners) {
                            mConnectTask.addListener(listener);
                        }
                    }
                    mConnectTask.execute();
                }
    		} catch (IllegalAccessError e) {
    			Log.e(LOG_TAG   + ".connectToXplorer", e.toString());
    		}
    	}
    }
    
    /**
     * A running connect attempt is cancelled only while a new-token request is flagged and its
     * task is still held.
     */
    public void disconnect() {
    	// Cancel connect attempt here
    	if(mTokenAcquiringNewTokenInProgress && mConnectTask != null){
    		if(mConnectTask.cancel(true)) {
    			Log.d(LOG_TAG, "Successfully cancelled connection task");
    		} else {
    			Log.d(LOG_TAG, "Failed to cancel connection task");
    		}
    	}
        // The logout task is built with the current token and a copy of the connection info
        // before both are cleared below, as it runs in the background.
        GXPXplorerTaskTokenLogout tokenLogout = new GXPXplorerTaskTokenLogout(mToken);
        ConnectionInfo logoutConnectionInfo = new ConnectionInfo();
        logoutConnectionInfo.setXplorerApiVersion(mConnectionInfo.getXplorerApiVersion());
        logoutConnectionInfo.setXplorerCipherPassWord(mConnectionInfo.getXplorerCipherPassWord());
        logoutConnectionInfo.setXplorerUserName(mConnectionInfo.getXplorerUserName());
        logoutConnectionInfo.setXplorerUrl(mConnectionInfo.getXplorerUrl());
        tokenLogout.setConnectionInfo(logoutConnectionInfo);
        tokenLogout.setApplicationContext(mAppContext);
        tokenLogout.execute();
        // The shared ConnectionInfo object is blanked in place, so code holding the object
        // returned by getConnectionInfo sees the empty fields as well.
        mConnectionInfo.setXplorerApiVersion("");
        mConnectionInfo.setXplorerCipherPassWord("");
        mConnectionInfo.setXplorerUserName("");
        mConnectionInfo.setXplorerUrl("");
        // Clearing the flag lets a later generateNewToken start a new request.
        mTokenAcquiringNewTokenInProgress = false;
        mTokenAcquiringNewTokenInProgress = false;
        mToken = "";        
    }
    


    /**
     * The flag and the task are cleared before the result is examined, so even a null or tokenless
     * result lets a new request start.
     */
    @Override
    public void onConnectToXplorer(SystemInfo systemInfo) {
    	mTokenAcquiringNewTokenInProgress = false;
    	mConnectTask = null;
        if (systemInfo == null) {
            Log.e(LOG_TAG, "System information is null");
        } else {
            if (systemInfo.getXplorerToken() != null) {
                mToken = systemInfo.getXplorerToken();
                this.newTokenAcquired(systemInfo);
            } else {
                Log.d(LOG_TAG, "Missing XplorerToken in " + systemInfo.getClass().getSimpleName());
            }
        }
    }

    @Override
	public void onEditUser(String mode) {
	}

    /*
    *   Broadcasts the connection exception and forwards it
    *   to all registered token listeners
    */
    @Override
    public void onExceptionFromGXPXplorer(Exception e) {
    	mTokenAcquiringNewTokenInProgress = false;
    	mConnectTask = null;
        // Sent as a local broadcast whose action is the enum constant's name, with the exception
        // stored under the key "Exception".
        Intent i = new Intent();
        i.setAction(GXPXplorerEventType.XPLORER_CONNECTION_EXCEPTION.name());
        i.putExtra(Exception.class.getSimpleName(), e);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
        // Only a UserAccountException drops the token; after any other failure getToken keeps
        // returning the current token.
        if (e instanceof UserAccountException) {
            mToken = "";
        }
        for(GXPXPlorerTokenListener listener:mGxpXlorerTokenListeners){
            listener.onNewTokenException(e);
        }
    }   
    
    public ConnectionInfo getConnectionInfo(){
    	return mConnectionInfo;
    }

    /**
     * True only when no initialization check is running and a non-empty token is held.
     */
    public boolean validTokenExists() {
        return !mTokenInitilizationInProgress && !mToken.isEmpty();
    }
    
    public boolean getIsMarkerServiceSupported() {
        return mIsMarkerServiceSupported;
    }

    public boolean getIsOpsviewSupportedSystem() {
        return mIsOpsViewSupported;
    }

    /**
     * Clears only the token; the connection info, the settings and both progress flags are kept.
     */
    public void clearToken() {
        mToken = "";
    }


}
