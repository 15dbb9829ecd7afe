/*
 * Constant key-and-default pairs for licence settings: each Kotlin Pair holds a setting key first
 * and its default value second, typed String, Integer or Boolean to match that setting.
 */
package app.datastore;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.annotations.NotNull;

public final class LicenceConfig {
    @NotNull
    public static final Pair<String, String> expiryDateDefault = TuplesKt.to("expiry_date", "");
    @NotNull
    public static final Pair<String, String> expiryMessageDefault = TuplesKt.to("expiry_message", "The Acme SDK licence validation failed. Your licence key has expired!");
    @NotNull
    public static final Pair<String, Integer> defaultExpiryDays = TuplesKt.to("default_expiryday", 30);
    @NotNull
    public static final Pair<String, Boolean> restrictScanDefault = TuplesKt.to("restrict_scan", Boolean.TRUE);
}
