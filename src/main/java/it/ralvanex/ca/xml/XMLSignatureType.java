/*
 * Lists the two XML signature kinds, bound as a JAXB enumeration.
 */
package it.ralvanex.ca.xml;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum XMLSignatureType {
    XMLENVELOPED,
    XMLDETACHED_INTERNAL
}
