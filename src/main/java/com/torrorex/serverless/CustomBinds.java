/*
 * One method supplies a map from string names to arbitrary objects.
 */
package com.torrorex.serverless;

import java.util.Map;

public interface CustomBinds {
    Map<String, Object> serverApiFunctions ();
}
