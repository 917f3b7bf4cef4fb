/*
 * Wraps a list of SlackBlocks, with Lombok accessors and both constructors.
 */
package com.prilano.plugin.DueDateReminder.bean;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SlackSendJson {

    private List<SlackBlocks> blocks;


}
