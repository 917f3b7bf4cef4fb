/*
 * Carries an issue number, error code and error message, which JAXB binds under the exact field
 * names shown.
 */
package com.prilano.plugin.doubletools.rest.bean;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

@XmlAccessorType(XmlAccessType.FIELD)
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class RestSimpleBean {

    private String IssueNo;

    private String error_code;

    private String errorMsg;

    /**
     * Leaves IssueNo null and differs from the generated three-argument constructor only in arity.
     */
    public RestSimpleBean(String error_code, String errorMsg) {
        this.error_code = error_code;
        this.errorMsg = errorMsg;
    }

}
