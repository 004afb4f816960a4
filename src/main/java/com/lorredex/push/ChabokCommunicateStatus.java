/*
 * Lists the statuses a communicate event can carry, covering installation updates, deep links, the
 * notification lifecycle, fallback requests and socket connection failures.
 */
package com.lorredex.push;

enum ChabokCommunicateStatus {
    UpdatingInstallation,
    GotDeepLink,
    NotConnectedToPushTrackEvent,
    PublishDelivered,
    DismissedNotification,
    ClickedNotification,
    InstallationSuccessfullySent,
    NeedToSendWithFallbackRequest,
    FailInstallationReq,
    FailEventFallbackReq,
    ShownNotification,
    PublishInBackground,
    SOCKET_TIMEOUT,
    CONNECTION_REFUSED,
    CONNECTION_ERROR
}
