package se.jalrelin.nbs.util;

import java.security.cert.X509Certificate;

/** This class provides some utility for formatting strings to be used in audit logs. **/
public class AuditFormatter
    {
    public static String getCertAuditString(X509Certificate cert)
        {
        // Fields go in a fixed order: serial, issuer, validity, subject. The dates use
        // Date.toString, so they print in the JVM's default time zone.
        StringBuffer auditString = new StringBuffer();
        auditString.append("Serial #").append(cert.getSerialNumber().toString());
        auditString.append(", Issuer: ").append(cert.getIssuerDN().getName());
        auditString.append(", Validity from: ").append(cert.getNotBefore());
        auditString.append(", Valid to: ").append(cert.getNotAfter());
        auditString.append(", Subject: ").append(cert.getSubjectDN().getName());
        return auditString.toString();
        }
    }
