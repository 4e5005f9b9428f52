package com.valnedex.ncl;

/**
 * Each constant carries a fixed integer code returned by i(); the codes run 0 to 22 with no gaps,
 * so inserting or reordering constants must keep every existing code unchanged.
 */
public enum NclEventType
{
   /**
    * Matches any event type
    */
   NCL_EVENT_ANY(0),
   /**
    * Indicates that initialization is complete
    */
   NCL_EVENT_INIT(1),
   /**
    * Indicates an error
    */
   NCL_EVENT_ERROR(2),
   /**
    * Indicates the completion of a discovery operation.
    */
   NCL_EVENT_DISCOVERY(3),
   /**
    * Indicates the completion of a find operation.
    */
   NCL_EVENT_FIND(4),
   /**
    * Indicates the completion of a detect operation.
    */
   NCL_EVENT_DETECTION(5),
   /**
    * Indicates completion of an agree operation.
    */
   NCL_EVENT_AGREEMENT(6),
   /**
    * Indicates completion of a provision operation.
    */
   NCL_EVENT_PROVISION(7),
   /**
    * Indicates completion of a validate operation.
    */
   NCL_EVENT_VALIDATION(8),
   /**
    * Indicates the completion of a disconnect operation.
    */
   NCL_EVENT_DISCONNECTION(9),
   /**
    * Indicates the completion of an ECG start operation.
    */
   NCL_EVENT_ECG_START(10),
   /**
    * Provides a sample (or a series of samples) of the ECG signal.
    */
   NCL_EVENT_ECG(11),
   /**
    * Indicates the completion of an ECG stop operation.
    */
   NCL_EVENT_ECG_STOP(12),
   /**
    * Provides new verification key (VK) information.
    */
   NCL_EVENT_VK(13),
   /**
    * Provides a newly generated signature.
    */
   NCL_EVENT_SIG(14),
   /**
    * Provides new global verification key (VK) information.
    */
   NCL_EVENT_GLOBAL_VK(15),
   /**
    * Provides a newly generated signature made with the global
    * verification key (VK) information.
    */
   NCL_EVENT_GLOBAL_SIG(16),
   /**
    * Provides a new symmetric key ID.
    */
   NCL_EVENT_CREATED_SK(17),
   /**
    * Provides the requested symmetric key.
    */
   NCL_EVENT_GOT_SK(18),
   /**
    * Provides the current Pseudo random generator tag.
    */
   NCL_EVENT_PRG(19),
   /**
    * Provides the current RSSI value.
    */
   NCL_EVENT_RSSI(20),
   /**
    * Provides the current firmware version.
    */
   NCL_EVENT_FIRMWARE_VERSION(21),
   /**
    * A band is making a pairing or pairing refresh request.
    */
   NCL_EVENT_NOTIFIED(22),
   /**
    * The lone semicolon ends the constant list, so a new constant can be added above it with a
    * trailing comma.
    */
   ;
   
   private int value;
   /**
    * Returns the fixed code rather than ordinal(), so the wire value does not depend on
    * declaration order.
    */
   public int i()
   {
      return value;
   }
   NclEventType(int value)
   {
      this.value = value;
   }
}
