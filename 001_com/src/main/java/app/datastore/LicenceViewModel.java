/*
 * Holds one live-data field per licence setting, typed like the matching default pair in
 * LicenceConfig.
 */
package app.datastore;

import androidx.lifecycle.ViewModel;

public final class LicenceViewModel extends ViewModel {
    public SharedPreferenceLiveData<String> expiryDate;
    public SharedPreferenceLiveData<String> expiryMessage;
    public SharedPreferenceLiveData<Integer> expiryDays;
    public SharedPreferenceLiveData<Boolean> restrictScan;
}
