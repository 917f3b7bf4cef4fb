package com.prilano.plugin.DueDateReminder.bean.task;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task scheme (id) and the space keys to associate with it or remove from it.
 */
@XmlAccessorType
@Data
@NoArgsConstructor
public class TaskSchemeSpaceBean {
    private Integer id;
    private List<String> spaces;
}
