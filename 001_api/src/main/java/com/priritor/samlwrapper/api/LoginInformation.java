package com.priritor.samlwrapper.api;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What a validated SAMLResponse tells about the logged-in user; built by LoginInformationBuilder.
 */
public class LoginInformation {

   private final String nameId;
   private final String idp;
   private final String sessionIndex;
   private final String relayState;
   private final Map<String, List<String>> attributes;

   public LoginInformation(String nameId, String idp, String sessionIndex, String relayState,
      Map<String, List<String>> attributes) {
      this.nameId = nameId;
      this.idp = idp;
      this.sessionIndex = sessionIndex;
      this.relayState = relayState;
      // The map is wrapped, not copied, so changes to the map passed in still show through here.
      // LoginInformationBuilder.build passes a fresh map of unmodifiable lists.
      this.attributes = Collections.unmodifiableMap(attributes);
   }

   public String getNameId() {
      return nameId;
   }

   public String getIdp() {
      return idp;
   }

   public String getSessionIndex() {
      return sessionIndex;
   }

   public String getRelayState() {
      return relayState;
   }

   /**
    * The attributes of the assertion by name, each with its values.
    */
   public Map<String, List<String>> getAttributes() {
      return attributes;
   }
}
