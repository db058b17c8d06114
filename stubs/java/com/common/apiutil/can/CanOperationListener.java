// Stand-in for the Telpo T20/T10 device SDK (com.common.apiutil.can): the caller's CAN receive listener.
// CanUtil only hands it on to the device service, so it declares no members of its own.
package com.common.apiutil.can;

public interface CanOperationListener {
}
