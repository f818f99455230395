package oracle.aurora.util;

//
// TestObj provides an equality test based on hashCode
// rather than identity.
//

class TestObj {

  /**
   * Objects with equal hash codes compare as equal. A null argument throws NullPointerException.
   */
  public boolean equals(Object obj) {
    return hashCode() == obj.hashCode();
  }

}
