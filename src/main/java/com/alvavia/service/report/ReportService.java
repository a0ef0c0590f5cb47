package com.alvavia.service.report;

import com.alvavia.service.useradmin.PreferenceKeys;

/**
 * The user preferences service under the name the log search uses.
 */
public interface ReportService extends PreferenceKeys {
}
