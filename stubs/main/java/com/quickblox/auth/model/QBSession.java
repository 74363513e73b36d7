// Stand-in for the QuickBlox SDK's session model (the SDK is not served).
package com.quickblox.auth.model;

public class QBSession {
}
