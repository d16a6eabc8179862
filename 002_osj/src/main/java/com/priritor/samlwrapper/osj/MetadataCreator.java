/*
 * Builds SAML service-provider metadata XML as a string by filling classpath templates through
 * StringSubstitutor's ${name} placeholders. The constructor parses the configured certificate once
 * and keeps its Base64 text, which createMetadata reuses for both key descriptors. createMetadata
 * takes its flags either from the global configuration or from one IdP entry, then builds XML
 * fragments for key descriptors, logout service, organization and contacts. It puts those
 * fragments, the escaped entity id and the SSO URL into the main template. Plain values are
 * XML-escaped before insertion; fragments that are already XML go in as they are.
 */
package com.priritor.samlwrapper.osj;

import com.priritor.samlwrapper.api.CertUtil;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.Utils;
import com.priritor.samlwrapper.api.exception.CertUtilException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperConfigurationException;
import com.priritor.samlwrapper.api.metadata.Contact;
import com.priritor.samlwrapper.api.metadata.Organization;
import com.priritor.samlwrapper.api.metadata.StringWithLang;

import de.priritor.commons.cert.impl.CertUtilImpl;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.StringSubstitutor;

public class MetadataCreator {

    /**
     * Loaded once when the class initialises and shared by every instance; each ${key} in these
     * templates matches a key put into a parameter map below, and StringSubstitutor leaves
     * unmatched keys untouched in the output.
     */
    private static final String METADATA_TEMPLATE = Utils.readFromClasspath("/samltemplates/metadata/metadataTemplate.xml");
    private static final String KEY_DESCRIPTOR_TEMPLATE = Utils.readFromClasspath("/samltemplates/metadata/keyDescriptorTemplate.xml");
    private static final String LOGOUT_SERVICE_TEMPLATE = Utils.readFromClasspath("/samltemplates/metadata/logoutServiceTemplate.xml");

    /**
     * Base64 of the certificate's DER encoding on one line, with no BEGIN/END lines or line
     * breaks, because the basic encoder adds none; this is the body that goes inside the key
     * descriptor template.
     */
    private final String certificatePEM;
    private final SAMLWrapperConfiguration samlWrapperConfiguration;

    public MetadataCreator(@Nonnull SAMLWrapperConfiguration samlWrapperConfiguration) throws SAMLWrapperConfigurationException {
        this.samlWrapperConfiguration = samlWrapperConfiguration;

        try {
            // Parsing and re-encoding turns whatever PEM layout the configuration holds into a
            // single normalised line, and makes a bad certificate fail here at construction
            // instead of on each metadata request.
            CertUtil certUtil = new CertUtilImpl();
            X509Certificate certificate = certUtil.readCertificate(samlWrapperConfiguration.getCertificatePEM());
            byte[] bytes = Base64.getEncoder().encode(certificate.getEncoded());
            certificatePEM = new String(bytes, StandardCharsets.UTF_8);
        } catch (CertUtilException | CertificateEncodingException e) {
            // Both parse and encoding failures become a configuration exception, so callers handle
            // a single type.
            throw new SAMLWrapperConfigurationException("Loading Certificate failed", e, null);
        }
    }

    /**
     * Selects per-IdP or global flags by idpId, defaults a null ssoUrl, and returns the filled
     * metadata template; throws MetadataException only when a specific idpId has no match.
     */
    @Nonnull
    public String createMetadata(@Nullable String ssoUrl, int idpId) throws MetadataException {

        SAMLWrapperConfiguration.TrueFalseNone wantAssertionsSigned;
        SAMLWrapperConfiguration.TrueFalseNone authnRequestsSigned;
        boolean includeLogoutUrls;
        boolean includeSigningCertificate;
        boolean includeEncryptionCertificate;

        // An idpId of NO_SPECIFIC_IDP selects the global settings; any other value must match an
        // IdP id exactly, or a MetadataException is thrown.
        if (idpId == SAMLWrapper.NO_SPECIFIC_IDP) {
            wantAssertionsSigned = samlWrapperConfiguration.getWantAssertionsSigned();
            authnRequestsSigned = samlWrapperConfiguration.getAuthnRequestsSigned();
            includeLogoutUrls = samlWrapperConfiguration.isIncludeLogoutUrlInMetadata();
            includeSigningCertificate = samlWrapperConfiguration.isIncludeSigningCertificateInMetadata();
            includeEncryptionCertificate = samlWrapperConfiguration.isIncludeEncryptionCertificateInMetadata();
        } else {
            // If several IdP entries share the id, findFirst makes the first one in list order
            // win.
            SAMLWrapperIdpConfiguration idpConfiguration = samlWrapperConfiguration.getIdPConfigurations().stream()
                    .filter(idp -> idp.getId().intValue() == idpId)
                    .findFirst()
                    .orElseThrow(() -> new MetadataException("No IdP found with id " + idpId));
            wantAssertionsSigned = idpConfiguration.getWantAssertionsSigned();
            authnRequestsSigned = idpConfiguration.getAuthnRequestsSigned();
            includeLogoutUrls = idpConfiguration.isIncludeLogoutUrlInMetadata();
            includeSigningCertificate = idpConfiguration.isIncludeSigningCertificateInMetadata();
            includeEncryptionCertificate = idpConfiguration.isIncludeEncryptionCertificateInMetadata();
        }
        // The fallback URL also becomes the logout URL below, so both endpoints always share one
        // address.
        if (ssoUrl == null) {
            ssoUrl = samlWrapperConfiguration.getPostBindingURL();
        }

        /* Key Descriptor */
        String keyDescriptors = "";
        // Both descriptors carry the same certificate and differ only in keyUse; with both flags
        // false the placeholder is replaced by an empty string and no KeyDescriptor appears.
        if (includeSigningCertificate) {
            keyDescriptors += createKeyDescriptor("signing", StringEscapeUtils.escapeXml10(certificatePEM));
        }
        if (includeEncryptionCertificate) {
            keyDescriptors += createKeyDescriptor("encryption", StringEscapeUtils.escapeXml10(certificatePEM));
        }

        /* Logout Service */
        String logoutService = "";
        if(includeLogoutUrls) {
            // Escaped before going into the fragment, because the finished fragment is later
            // inserted into the main template without further escaping.
            logoutService = createLogoutService(StringEscapeUtils.escapeXml10(ssoUrl));
        }

        Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("entityId", StringEscapeUtils.escapeXml10(samlWrapperConfiguration.getEntityId()));
        parameterMap.put("ssoUrl", StringEscapeUtils.escapeXml10(ssoUrl));
        // Fragment values are not escaped here; escaping them again would turn their markup into
        // text.
        parameterMap.put("keyDescriptors", keyDescriptors);
        parameterMap.put("logoutService", logoutService);
        parameterMap.put("organizations", createOrganizations());
        parameterMap.put("contactPersons", createContactPersons());

        {
            // A null setting still yields WantAssertionsSigned="true", while any other constant
            // than TRUE or FALSE drops the attribute entirely; for example NONE gives "", so the
            // attribute slot in the template stays blank.
            String wantAssertionsSignedString = "WantAssertionsSigned=\"true\"";
            if (wantAssertionsSigned != null) {
                switch (wantAssertionsSigned) {
                    case TRUE:
                        wantAssertionsSignedString = "WantAssertionsSigned=\"true\"";
                        break;
                    case FALSE:
                        wantAssertionsSignedString = "WantAssertionsSigned=\"false\"";
                        break;
                    default:
                        wantAssertionsSignedString = "";
                        break;
                }
            }
            parameterMap.put("WantAssertionsSigned", wantAssertionsSignedString);
        }
        {
            // Unlike the block above, null here means no AuthnRequestsSigned attribute at all, so
            // the two null defaults differ: null/null produces WantAssertionsSigned="true" and
            // nothing for AuthnRequestsSigned.
            String authnRequestsSignedString = "";
            if (authnRequestsSigned != null) {
                switch (authnRequestsSigned) {
                    case TRUE:
                        authnRequestsSignedString = "AuthnRequestsSigned=\"true\"";
                        break;
                    case FALSE:
                        authnRequestsSignedString = "AuthnRequestsSigned=\"false\"";
                        break;
                    default:
                        authnRequestsSignedString = "";
                        break;
                }
            }
            parameterMap.put("AuthnRequestsSigned", authnRequestsSignedString);
        }

        // All values are resolved in one call over the whole template; keys missing from the map
        // stay as literal ${...} text.
        StringSubstitutor mdSubst = new StringSubstitutor(parameterMap);
        return mdSubst.replace(METADATA_TEMPLATE);
    }

    /**
     * use is "signing" or "encryption" and fills the keyUse slot; pem must already be escaped by
     * the caller.
     */
    private String createKeyDescriptor(String use, String pem) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("keyUse", use);
        parameters.put("certPEM", pem);
        StringSubstitutor subst = new StringSubstitutor(parameters);
        return subst.replace(KEY_DESCRIPTOR_TEMPLATE);
    }

    /**
     * The URL is inserted as given, so the caller has to escape it first.
     */
    private String createLogoutService(String logoutUrl) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("logoutUrl", logoutUrl);
        StringSubstitutor mdSubst = new StringSubstitutor(parameters);
        return mdSubst.replace(LOGOUT_SERVICE_TEMPLATE);
    }

    /**
     * Returns an empty string when names, display names and URLs are all empty, so the template
     * then holds no Organization element. Otherwise elements are written in the order names,
     * display names, URLs, each with escaped xml:lang and value. The leading newline and spaces
     * indent them under the template's enclosing element.
     */
    private String createOrganizations() {
        Organization organization = samlWrapperConfiguration.getMetadataInformation().getOrganization();
        if (organization.getUrls().isEmpty() && organization.getNames().isEmpty() && organization.getDisplayNames().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\n    <md:Organization>");
        for (StringWithLang current : organization.getNames()) {
            sb.append("\n        <md:OrganizationName xml:lang=\"").append(StringEscapeUtils.escapeXml10(current.getLang())).append("\">").append(StringEscapeUtils.escapeXml10(current.getValue())).append("</md:OrganizationName>");
        }
        for (StringWithLang current : organization.getDisplayNames()) {
            sb.append("\n        <md:OrganizationDisplayName xml:lang=\"").append(StringEscapeUtils.escapeXml10(current.getLang())).append("\">").append(StringEscapeUtils.escapeXml10(current.getValue())).append("</md:OrganizationDisplayName>");
        }
        for (StringWithLang current : organization.getUrls()) {
            sb.append("\n        <md:OrganizationURL xml:lang=\"").append(StringEscapeUtils.escapeXml10(current.getLang())).append("\">").append(StringEscapeUtils.escapeXml10(current.getValue())).append("</md:OrganizationURL>");
        }
        sb.append("\n    </md:Organization>");
        return sb.toString();
    }

    /**
     * Writes one ContactPerson per contact in list order, or "" when the list is empty. Company,
     * GivenName and SurName are skipped when null, empty or only whitespace. Every e-mail address
     * and every phone number becomes its own element, in that order.
     */
    private String createContactPersons() {
        List<Contact> contacts = samlWrapperConfiguration.getMetadataInformation().getContacts();
        if (contacts.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();

        for (Contact contact : contacts) {
            // contactType takes the type's toString() text, so that text must be a value the
            // metadata schema accepts.
            sb.append("\n    <md:ContactPerson contactType=\"").append(StringEscapeUtils.escapeXml10(contact.getType().toString())).append("\">");
            if (StringUtils.isNotBlank(contact.getCompany())) {
                sb.append("\n        <md:Company>").append(StringEscapeUtils.escapeXml10(contact.getCompany())).append("</md:Company>");
            }
            if (StringUtils.isNotBlank(contact.getFirstname())) {
                sb.append("\n        <md:GivenName>").append(StringEscapeUtils.escapeXml10(contact.getFirstname())).append("</md:GivenName>");
            }
            if (StringUtils.isNotBlank(contact.getLastname())) {
                sb.append("\n        <md:SurName>").append(StringEscapeUtils.escapeXml10(contact.getLastname())).append("</md:SurName>");
            }
            for (String email : contact.getEmailAddresses()) {
                sb.append("\n        <md:EmailAddress>").append(StringEscapeUtils.escapeXml10(email)).append("</md:EmailAddress>");
            }
            for (String phone : contact.getTelephoneNumbers()) {
                sb.append("\n        <md:TelephoneNumber>").append(StringEscapeUtils.escapeXml10(phone)).append("</md:TelephoneNumber>");
            }
            sb.append("\n    </md:ContactPerson>");
        }

        return sb.toString();
    }

}
