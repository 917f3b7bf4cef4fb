/*
 * Holds a status together with the name of the next step and the status that follows.
 */
package com.prilano.plugin.doubletools.utils.pojo;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class OAWorkflow {
    private String statusName;
    private String nextStepName;
    private String nextStatus;
}
