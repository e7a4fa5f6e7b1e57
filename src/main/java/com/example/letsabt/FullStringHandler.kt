/*
 * Publishes a complete received string to observers, then hands it on for processing.
 */
package com.example.letsabt

fun MainActivity.publishFullString(fullString: String) {
    receivedData.value = fullString
    handleIncomingData(fullString)
}
