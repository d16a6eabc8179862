/*
 * Holds one SAML message seen by the tracker, with its binding, direction, optional decrypted
 * assertion and a millisecond timestamp. Every other constructor except the empty one ends in the
 * five-argument constructor: a missing assertion becomes null, a missing time becomes the current
 * clock, and a copy keeps the source's timestamp. equals and hashCode look only at timestamp,
 * message and direction, while fullyEquals also compares the decrypted assertion.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.SAMLWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;

/**
 * Container for tracking events.
 */
public class SAMLMessageInformation
{

  private String  samlMessage;

  private String  decryptedAssertion;

  private long    timestamp;

  private SAMLWrapper.Binding binding;

  private Direction direction;

  public enum Direction {

    SENT,
    RECEIVED;

  }

  /**
   * Leaves all fields unset: the references are null and the timestamp is 0.
   */
  public SAMLMessageInformation()
  {

  }

  public SAMLMessageInformation(String message, SAMLWrapper.Binding binding, Direction direction, String decryptedAssertion, long timestamp)
  {
    this();
    this.samlMessage = message;
    this.binding = binding;
    this.decryptedAssertion = decryptedAssertion;
    this.direction = direction;
    this.timestamp = timestamp;
  }

  public SAMLMessageInformation(String message, SAMLWrapper.Binding binding, Direction direction)
  {
    this(message, binding, direction, null);
  }

  public SAMLMessageInformation(String message,
                                SAMLWrapper.Binding binding,
                                Direction direction,
                                String decryptedAssertion)
  {
    // Stamps the message with the clock reading at construction, so two otherwise identical
    // messages built at different milliseconds are not equal.
    this(message, binding, direction, decryptedAssertion, System.currentTimeMillis());
  }

  public SAMLMessageInformation(SAMLMessageInformation smi)
  {
    // Reads the source's timestamp field directly, so the copy equals the source.
    this(smi.getSamlMessage(), smi.getBinding(), smi.getDirection(), smi.getDecryptedAssertion(), smi.timestamp);
  }

  public void setDecryptedAssertion(String decryptedAssertion)
  {
    this.decryptedAssertion = decryptedAssertion;
  }

  public String getSamlMessage()
  {
    return samlMessage;
  }

  public SAMLWrapper.Binding getBinding()
  {
    return binding;
  }

  public String getDecryptedAssertion()
  {
    return decryptedAssertion;
  }

  public long getTimestamp()
  {
    return timestamp;
  }

  public Direction getDirection()
  {
    return direction;
  }

  public String getUTCString()
  {
    // A new formatter is built on each call, since SimpleDateFormat instances are not safe to
    // share across threads.
    SimpleDateFormat format = new SimpleDateFormat(MessageWithTimestamp.FORMAT_STRING);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(timestamp));
  }

  // ignored, the value is always derived from the timestamp
  public void setUTCString(String utc)
  {
  }

  /**
   * {@link Object#equals(Object)}
   */
  @Override
  public boolean equals(Object obj)
  {
    // instanceof is false for null, so equals(null) returns false.
    if (!(obj instanceof SAMLMessageInformation)) {
      return false;
    }
    SAMLMessageInformation objAsSM = (SAMLMessageInformation) obj;
    // Binding and decrypted assertion are not compared, so messages that differ only in those are
    // equal.
    return timestamp == objAsSM.timestamp && Objects.equals(samlMessage, objAsSM.samlMessage) && direction == objAsSM.direction;
  }

  public boolean fullyEquals(SAMLMessageInformation other)
  {
    // The equals check also rejects a null other, so the later calls on other never see null.
    if (!this.equals(other)) {
      return false;
    }

     // compare decryptedAssertion
    if(this.decryptedAssertion == null && other.getDecryptedAssertion() != null) {
      return false;
    }

    // If both assertions are null they count as equal; otherwise both must be non-null and equal
    // as strings.
    if(this.decryptedAssertion != null) {
      if(other.getDecryptedAssertion() == null) {
        return false;
      } else {
        return this.decryptedAssertion.equals(other.getDecryptedAssertion());
      }
    }
    return true;
  }

  /**
   * {@link Object#hashCode()}
   */
  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, so equal objects get equal hash codes.
    return Objects.hash(timestamp, samlMessage, direction);
  }

}
