/*
 * States of ScanHandler's loop; DONE blocks further frame requests.
 */
package com.norviren.aztec.scanner;

enum ScanState {
    DECODING,
    SUCCESS,
    DONE
}
