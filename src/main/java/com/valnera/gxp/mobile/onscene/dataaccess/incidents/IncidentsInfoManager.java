package com.valnera.gxp.mobile.onscene.dataaccess.incidents;

import android.content.Context;

import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataReceiver;
import com.valnera.gxp.mobile.coreui.controller.files.IncidentMetadataRetriever;
import com.valnera.gxp.mobile.coreui.model.incidents.IncidentInfo;
import com.valnera.gxp.mobile.coreui.model.preferences.CoreUiUserPreferences;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.ConnectionInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.GeolocatedPerson;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.bean.UserInfo;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.exception.UserAccountException;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.notification.GXPXplorerConnectionEventListener;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.GetMarkersService;
import com.valnera.gxp.mobile.gxpxplorer.androidsdk.service.SetLocationService;
import com.valnera.gxp.mobile.onscene.R;
import com.valnera.gxp.mobile.onscene.controller.helper.OnSceneSubscriptionHelper;
import com.valnera.gxp.mobile.onscene.controller.preferences.OnSceneUserPreferences;
import com.valnera.gxp.mobile.onscene.dataaccess.markers.MarkersInfoManager;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.IncidentMetadataAccessor;
import com.valnera.gxp.mobile.onscene.dataaccess.rdbms.UsersMetadataPersister;
import com.valnera.gxp.mobile.onscene.view.enumeration.LocationAccuracyType;
import com.valnera.gxp.mobile.onscene.view.enumeration.LocationFrequencyType;
import com.valnera.gxp.mobile.onscene.view.listview.IncidentListRow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Process-wide cache of incidents that also tracks the user's assigned incident. It forwards
 * incident additions and removals to subscribed receivers. Obtain it through getInstance, never by
 * construction.
 */
public class IncidentsInfoManager implements GXPXplorerConnectionEventListener, IncidentMetadataReceiver,
		IncidentMetadataRetriever {

	/**
	 * The Logger LOG_TAG.
	 */
	private static final String LOG_TAG = IncidentsInfoManager.class.getSimpleName();

	private static IncidentsInfoManager mInstance;

	private Context mApplicationContext;
	private Set<IncidentInfo> mIncidents;
	private Set<IncidentMetadataReceiver> mReceivers;
	private IncidentInfo mSelectedIncident;
	private IncidentInfo mUserAssignedIncident;
	private String mLastUpdateTime;
	private SimpleDateFormat mDateFormatter;

	/**
	 * The private constructor.
	 * @param applicationContext the Android application context
	 */
	private IncidentsInfoManager(final Context applicationContext) {
		mApplicationContext = applicationContext;
		mIncidents = new HashSet<IncidentInfo>();
		mReceivers = new HashSet<IncidentMetadataReceiver>();

		final CoreUiUserPreferences coreUiPrefs = CoreUiUserPreferences.getInstance(applicationContext);

		final String assignedIncident = coreUiPrefs.getGxpOnSceneUserIncidentId();
		if (assignedIncident != null && !assignedIncident.isEmpty()) {
			// The assigned incident is looked up straight from the accessor because mIncidents is
			// not loaded yet, so findIncidentByUniqueID would find nothing here.
			final IncidentInfo incident = IncidentMetadataAccessor.getIncident(applicationContext.getContentResolver(),
					assignedIncident);
			if (incident != null) {
				mUserAssignedIncident = incident.clone();
			}
		}
		// Replaces the empty set created above with the persisted incidents, then fills in their
		// creator names.
		mIncidents = IncidentMetadataAccessor.getIncidents(applicationContext.getContentResolver());
		setIncidentCreatorName(mIncidents);
		mLastUpdateTime = coreUiPrefs.getIncidentsLastUpdateTime();
	}

	/**
	 * @param applicationContext the content Android application context
	 * @return the singleton instance
	 */
	public static synchronized IncidentsInfoManager getInstance(final Context applicationContext) {
		if (mInstance == null) {
			mInstance = new IncidentsInfoManager(applicationContext);

			// Runs only on first creation, after mInstance is set, so the singleton subscribes
			// exactly once.
			OnSceneSubscriptionHelper.subscribe(mInstance);
		}

		return mInstance;
	}
	/**
	 * Finds the IncidentInfo with uniqueID.
	 * @param uniqueID the incident's uniqueID
	 * @return the requested incident
	 */
	public IncidentInfo findIncidentByUniqueID(final String uniqueID) {
		// Returns the first cached match, or null for a null or empty id or an id that is not
		// cached.
		if (uniqueID != null && !uniqueID.isEmpty()) {
			for (final IncidentInfo aIncident : mIncidents) {
				if (aIncident.getUniqueId().equals(uniqueID)) {
					return aIncident;
				}
			}
		}
		return null;
	}
	/**
	 * Finds the IncidentListRow corresponding to a provided IncidentInfo instance.
	 * @param incidents the incidents currently being shown in the incidents screen list view
	 * @param incidentInfo the IncidentInfo instance used to search for the corresponding IncidentListRow
	 * @return the IncidentListRow corresponding to the provided IncidentInfo
	 */
	public static IncidentListRow findByUniqueId(final Set<IncidentListRow> incidents,
			final IncidentInfo incidentInfo) {

		// A row matches only when both its name and its unique id are equal. Rows with a null id
		// never match, and a null or empty set gives null.
		if (incidents != null && incidents.size() != 0) {
			for (final IncidentListRow row : incidents) {
				if (row.mUniqueId != null && incidentInfo.getName().equals(row.mName)
						&& incidentInfo.getUniqueId().equals(row.mUniqueId)) {
					return row;
				}
			}
		}

		return null;
	}

	@Override
	public void receiveIncident(final Set<IncidentInfo> incidents) {
		if (incidents != null) {
			// The update time is stamped on every report, even an empty one. An empty report
			// removes every cached incident.
			setUpdateTime();

			Set<IncidentInfo> removed = null;
			Set<IncidentInfo> added = null;

			// Runs under the mIncidents lock, the same lock subscribe and unsubscribe take on
			// mReceivers. The diff relies on IncidentInfo equals and hashCode. Example: cached {A,
			// B} and reported {B, C} give removed {A} and added {C}.
			synchronized (mIncidents) {
				removed = new HashSet<IncidentInfo>();
				removed.addAll(mIncidents);
				removed.removeAll(incidents); // Keeps only cached incidents that are no longer reported.

				added = new HashSet<IncidentInfo>();
				added.addAll(incidents);
				added.removeAll(mIncidents); // Keeps only reported incidents that are not cached yet.

				// Only newly added incidents get a creator lookup. Incidents already cached keep
				// the name they have.
				setIncidentCreatorName(added);

				mIncidents.removeAll(removed); // Removes old incidents from IncidentsInfoManager.
				mIncidents.addAll(added); // Adds new incidents to IncidentsInfoManager.

				// While an incident is assigned, the cache is still updated but subscribers
				// receive no list changes.
				if (mUserAssignedIncident == null) {
					forwardIncidentsToSubscribers(removed, added);
				}
			}
		}
	}

	/**
	 * Sets "First Last" from the users table. Incidents whose creator is unknown keep their
	 * current name.
	 */
	private void setIncidentCreatorName(final Set<IncidentInfo> added) {
		final UsersMetadataPersister userPersister = UsersMetadataPersister.getInstance(mApplicationContext);

		for (final IncidentInfo aIncident : added) {
			if (userPersister != null) {
				final UserInfo creatorUserInfo = userPersister.getUserInfo(aIncident.getCreatorUniqueID());

				if (creatorUserInfo != null) {
					aIncident.setCreatorName(creatorUserInfo.getFirstName() + " " + creatorUserInfo.getLastName());
				}
			}
		}

	}

	@Override
	public void setUserAssignedIncident(final GeolocatedPerson userInfo) {
		final GetMarkersService markersService = (GetMarkersService) GetMarkersService.getInstance();
		if (userInfo == null) {
			if (markersService != null) {
				// An empty id clears the assigned incident in the markers service.
				markersService.setUserAssignedIncident("");
			}

			mUserAssignedIncident = null;

			for (final IncidentMetadataReceiver receiver : mReceivers) {
				receiver.receiveUserAssignedIncident(null);
			}

		} else {
			final String assignedIncidentId = userInfo.getIncidentId();
			setUpdateTime();

			// Null when the id is not cached. The assignment is then cleared locally, but a change
			// is still reported to the markers service with that id.
			final IncidentInfo incident = findIncidentByUniqueID(assignedIncidentId);

			// quick check to see if there is an incident change
			if (mUserAssignedIncident != null || incident != null) {
				if (mUserAssignedIncident == null && incident != null || !mUserAssignedIncident.equals(incident)) {
					markersService.onUserIncidentChanged(assignedIncidentId);
					final MarkersInfoManager mgr = MarkersInfoManager.getInstance(mApplicationContext);
					if (mgr != null) {
						mgr.resetFirstExtraction();
					}
				}
			}

			mUserAssignedIncident = incident;

			// Receivers are told on every call, even when the assignment did not change.
			for (final IncidentMetadataReceiver receiver : mReceivers) {
				receiver.receiveUserAssignedIncident(mUserAssignedIncident);
			}

			handleHighAccuracyLocationReporting(mUserAssignedIncident);
		}
	}

	/**
	 * Inside an incident with the high-accuracy preference on, uses high frequency and high
	 * accuracy. In every other case it uses the user's own interval and accuracy preferences.
	 */
	private void handleHighAccuracyLocationReporting(final IncidentInfo incident) {
		final OnSceneUserPreferences onSceneUserPreferences = OnSceneUserPreferences
				.getInstance(mApplicationContext);

		final SetLocationService locationService = (SetLocationService) SetLocationService
				.getInstance(mApplicationContext);

		final boolean isIncidentHighAccuracyOn = onSceneUserPreferences.getUseHighAccuracyInIncident();

		// if inside an incident
		if ((incident != null)) {
			if (isIncidentHighAccuracyOn) {
				// set interval to high accuracy frequency
				locationService.setLocationUpdateSeconds(LocationFrequencyType.HIGH_FREQUENCY.getSeconds());
				locationService.resetIntervalAndAccuracySetting(LocationFrequencyType.HIGH_FREQUENCY.getSeconds(),
						LocationAccuracyType.HIGH_ACCURACY.getValue());
			} else {
				// use user preference interval setting
				locationService.resetIntervalAndAccuracySetting(onSceneUserPreferences.calculateLocationFrequencySeconds(),
						onSceneUserPreferences.getLocationAccuracy());
			}

		} else {
			// user outside incident use user preference interval setting
			locationService.resetIntervalAndAccuracySetting(onSceneUserPreferences.calculateLocationFrequencySeconds(),
					onSceneUserPreferences.getLocationAccuracy());
		}
	}

	@Override
	public void receiveUserAssignedIncident(final IncidentInfo assignedIncident) {
		// Sets the assignment directly. It notifies no receivers and leaves location settings
		// unchanged.
		mUserAssignedIncident = assignedIncident;
	}

	@Override
	public void receiveIncident(final IncidentInfo incident) {
		// No-op
	}

	@Override
	public void receiveIncident(final Set<IncidentInfo> removed, final Set<IncidentInfo> added) {
		// No-op
	}
	/**
	 * Sends the user's assigned incident, or all known incidents if none is assigned, to the provided receiver.
	 * @param requester the IncidentMetadataReceiver to be given the incident data.
	 */
	@Override
	public void requestIncidentMetadata(final IncidentMetadataReceiver requester) {
		if (requester != null) {
			// An assigned incident takes precedence. Otherwise the requester receives the cached
			// set itself, not a copy.
			if (mUserAssignedIncident != null) {
				requester.receiveUserAssignedIncident(mUserAssignedIncident);
			} else {
				requester.receiveIncident(mIncidents);
			}
		}
	}

	/**
	 * Forwards new Incidents to all subscribed receivers.
	 * @param removedIncidents the old incidents to be removed from the view
	 * @param newIncidents the new incidents to be added to the view and cached
	 */
	private void forwardIncidentsToSubscribers(final Set<IncidentInfo> removedIncidents,
			final Set<IncidentInfo> newIncidents) {
		for (final IncidentMetadataReceiver mReceiver : mReceivers) {
			mReceiver.receiveIncident(removedIncidents, newIncidents);
		}
	}
	/**
	 * Adds the provided IncidentMetadataReceiver as a dependent, replacing any
	 * receiver of the same Class type already subscribed.
	 * @param receiver the IncidentMetadataReceiver to be notified of new incidents
	 */
	public void subscribe(final IncidentMetadataReceiver receiver) {
		if (receiver != null) {
			synchronized (mIncidents) {
				// Keeps at most one receiver per concrete class. Matching is on the exact class,
				// so subclasses are not replaced.
				unsubscribe(receiver.getClass());
				mReceivers.add(receiver);
			}
		}
	}

	/**
	 * Only called from subscribe, under the mIncidents lock. Matches are collected first so the
	 * set is not modified while it is being iterated.
	 */
	private void unsubscribe(final Class<?> clazz) {
		if (clazz != null) {
			final List<IncidentMetadataReceiver> toRemove = new ArrayList<IncidentMetadataReceiver>();
			for (final IncidentMetadataReceiver cur : mReceivers) {
				if (clazz.equals(cur.getClass())) {
					toRemove.add(cur);
				}
			}
			mReceivers.removeAll(toRemove);
		}
	}

	public void unsubscribe(final IncidentMetadataReceiver requester) {
		if (requester != null) {
			synchronized (mIncidents) {
				mReceivers.remove(requester);
			}
		}
	}

	@Override
	public void onXplorerConnected() {
		// No-op
	}

	@Override
	public void onXplorerDisconnected() {
		setUserAssignedIncident(null);
		// Must run before clear(), because the set forwarded as removed is mIncidents itself.
		// Clearing first would forward an empty set.
		forwardIncidentsToSubscribers(mIncidents, null);

		IncidentMetadataAccessor.deleteIncidents(mApplicationContext.getContentResolver());
		mIncidents.clear();
	}

	@Override
	public void onXplorerConnectionException(final Exception e) {
		// Only account errors wipe the incidents. Other exceptions leave the cache and the
		// assignment untouched.
		if (e instanceof UserAccountException) {
			setUserAssignedIncident(null);
			forwardIncidentsToSubscribers(mIncidents, null);

			IncidentMetadataAccessor.deleteIncidents(mApplicationContext.getContentResolver());
			mIncidents.clear();
		}
	}

	@Override
	public void onXplorerConnectionInfoChanged(final ConnectionInfo connectionInfo) {
		// A change of connection wipes assignment, subscribers' lists, stored rows and cache in
		// the same order as a disconnect.
		setUserAssignedIncident(null);
		forwardIncidentsToSubscribers(mIncidents, null);

		IncidentMetadataAccessor.deleteIncidents(mApplicationContext.getContentResolver());
		mIncidents.clear();
	}

	/**
	 * @param selectedIncident the incident selected by the user
	 */
	public void setSelectedIncident(final IncidentInfo selectedIncident) {
		mSelectedIncident = selectedIncident;
	}

	/**
	 * @return the incident selected by the user
	 */
	public IncidentInfo getSelectedIncident() {
		return mSelectedIncident;
	}

	/**
	 * @return this user's last assigned incident
	 */
	public IncidentInfo getUserAssignedIncident() {
		return mUserAssignedIncident;
	}

	/**
	 * @return the formatted time of the last incident update.
	 */
	public String getLastUpdateTime() {
		return mLastUpdateTime;
	}
	/**
	 * @param lastUpdateTime the formatted time of the last incident update.
	 */
	public void setLastUpdateTime(final String lastUpdateTime) {
		mLastUpdateTime = lastUpdateTime;
	}

	/**
	 * The formatter is built once from a string resource and reused.
	 */
	private void setUpdateTime() {

		final long timeStamp = System.currentTimeMillis();
		if (timeStamp > 0) {
			final Date date = new Date(timeStamp);
			if (mDateFormatter == null) {
				final String dateFormat = mApplicationContext.getResources().getString(R.string.products_refresh_date_format);
				mDateFormatter = new SimpleDateFormat(dateFormat);
			}
			mLastUpdateTime = mDateFormatter.format(date);
		}
	}

	/**
	 * Returns the live cached set, which receiveIncident and the disconnect handlers modify.
	 */
	public Set<IncidentInfo> getIncidents() {
		return mIncidents;
	}
}
