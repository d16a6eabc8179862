/*
 * Collects the parts of a LoginInformation through chained setters, each of which returns the
 * builder itself, and then makes a snapshot with build(). Attributes add up across addAll calls,
 * while each scalar field keeps only the last value set. build() may be called more than once, and
 * each result stays independent of later changes to the builder.
 */
package com.priritor.samlwrapper.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable builder for LoginInformation; build() copies the attributes, so later calls do not
 * change results already built.
 */
public class LoginInformationBuilder {
   private String nameId;
   private String idp;
   private String sessionIndex;
   private String relayState;
   /**
    * Maps each name to its values. A list is created the first time a name is used and then only
    * grows.
    */
   private final Map<String, List<String>> attributes = new HashMap<>();

   public LoginInformationBuilder nameId(String nameId) {
      this.nameId = nameId;
      return this;
   }

   /**
    * Adds the values of each attribute to those already added under its name.
    */
   public LoginInformationBuilder addAll(Map<String, List<String>> attributes) {
      for (Map.Entry<String, List<String>> entry : attributes.entrySet()) {
         // This merges instead of replacing: adding {uid=[a]} and then {uid=[b]} gives uid=[a, b],
         // and duplicate values are kept. A null value list in the input makes ArrayList.addAll
         // throw.
         this.attributes.computeIfAbsent(entry.getKey(), k -> new ArrayList<>()).addAll(entry.getValue());
      }
      return this;
   }

   public LoginInformationBuilder relayState(String relayState) {
      this.relayState = relayState;
      return this;
   }

   public LoginInformationBuilder idp(String idp) {
      this.idp = idp;
      return this;
   }

   public LoginInformationBuilder sessionIndex(String sessionIndex) {
      this.sessionIndex = sessionIndex;
      return this;
   }

   public LoginInformation build() {
      Map<String, List<String>> copy = new HashMap<>();
      // The outer map is new and each value list is copied and wrapped read-only, so the result
      // shares no mutable list with the builder.
      attributes.forEach((name, values) -> copy.put(name, Collections.unmodifiableList(new ArrayList<>(values))));
      return new LoginInformation(nameId, idp, sessionIndex, relayState, copy);
   }
}
