package de.welribex.ttd.util;

import de.welribex.base.application.LocalizationProvider;
import de.welribex.ttd.scheduler.task.schedule.metadata.ScheduleMetadata;

import java.util.Optional;

/**
 * Utilities for mapping system/execution reasons to localized text.
 */
public class TaskResultUtil {

    private TaskResultUtil() {
    }

    /**
     * Returns a localized text representation of a given {@link ScheduleMetadata.ResultReason}.
     * <p>
     * If the result reason is null or unknown, returns the original text.
     *
     * @param localizationProvider the {@link LocalizationProvider}
     * @param exitCode             the {@link ScheduleMetadata.ResultReason}
     * @param text                 the message
     * @return the translated message or the original message
     */
    public static String getLocalizedTextForResult(LocalizationProvider localizationProvider, ScheduleMetadata.ResultReason exitCode, String text) {
        // This guard is needed because a switch on a null enum throws NullPointerException; with
        // null, the text is returned unchanged.
        if (exitCode != null) {
            switch (exitCode) {
                case EXECUTION_CANCELED:
                    // The text is dropped for this reason; the message is the translation alone.
                    return localizationProvider.getLocalizedString(ResultReasonTranslationKey.KEY_EXECUTION_CANCELED.getKey());

                case JUMP_LABEL_MISSING:
                    // The text is passed as an argument to the localized message.
                    return localizationProvider.getLocalizedString(ResultReasonTranslationKey.KEY_JUMP_LABEL_MISSING.getKey(), text);

                case SCHEDULE_MISSED:
                    return localizationProvider.getLocalizedString(ResultReasonTranslationKey.KEY_SCHEDULE_MISSED.getKey());

                case INTERNAL_ERROR:
                    return localizationProvider.getLocalizedString(ResultReasonTranslationKey.KEY_INTERNAL_ERROR.getKey(), text);

                // Any other reason falls through and returns the text as given.
                default:
                    // handled below
            }
        }
        return text;
    }

    /**
     * Enum holding known result reason translation keys.
     */
    public enum ResultReasonTranslationKey {

        /**
         * These keys must match entries in the localization resources, and forKey needs them to be
         * distinct.
         */
        KEY_EXECUTION_CANCELED("common.resultReason.taskExecutionCanceled"),
        KEY_JUMP_LABEL_MISSING("common.resultReason.jumpLabelMissing"),
        KEY_INTERNAL_ERROR("common.resultReason.internalErrorOccured"),
        KEY_SCHEDULE_MISSED("common.resultReason.taskExecutionSkipped");

        private String key;

        ResultReasonTranslationKey(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Returns the {@link ResultReasonTranslationKey} for a given key in string form, otherwise
         * {@link Optional#empty()}.
         *
         * @param key the key
         * @return the optional {@link ResultReasonTranslationKey}
         */
        public static Optional<ResultReasonTranslationKey> forKey(String key) {
            // This is a linear scan and the first match wins; a null or unknown key gives
            // Optional.empty().
            for (ResultReasonTranslationKey resultExitCode : ResultReasonTranslationKey.values()) {
                if (resultExitCode.getKey().equals(key)) {
                    return Optional.of(resultExitCode);
                }
            }
            return Optional.empty();
        }
    }
}
