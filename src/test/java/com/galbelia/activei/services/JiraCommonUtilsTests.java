/*
 * Checks JiraCommonUtils' token handling with tokens built by jjwt: validation and claim reading
 * under a shared HMAC key, the issuer of an unsigned token, hex output, and the user map built at
 * auth time.
 */
package com.galbelia.activei.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.SignatureException;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JiraCommonUtilsTests {

	/**
	 * Keys.hmacShaKeyFor needs at least 256 bits, so both secrets in this class are 32 or more
	 * UTF-8 bytes.
	 */
	static final String SECRET = "a-shared-secret-of-at-least-32-characters";
	JiraCommonUtils utils = new JiraCommonUtils();

	/**
	 * A negative expiresInMillis puts the expiry in the past, giving an already expired token.
	 */
	static String token(String secret, long expiresInMillis) {
		return Jwts.builder().setIssuer("client").setExpiration(new Date(System.currentTimeMillis() + expiresInMillis))
				.signWith(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8))).compact();
	}

	@Test
	void validateTokenAcceptsOnlyAnUnexpiredTokenSignedWithTheSecret() {
		assertTrue(utils.validateToken(token(SECRET, 60000), SECRET, "D", "trace"));
		assertFalse(utils.validateToken(token("another-shared-secret-of-32-characters", 60000), SECRET, "D", "trace"));
		assertFalse(utils.validateToken(token(SECRET, -60000), SECRET, "D", "trace"));
	}

	@Test
	void extractClaimsReadsATokenSignedWithTheSharedSecret() {
		String jwt = token(SECRET, 60000);
		assertEquals("client", utils.extractClaims(jwt, SECRET).getIssuer());
		// A token signed with a different key fails with SignatureException, not with null or
		// false.
		assertThrows(SignatureException.class, () -> utils.extractClaims(jwt, "another-shared-secret-of-32-characters"));
	}

	@Test
	void getClientKeyReadsTheIssuerOfAnUnsignedToken() {
		// compact without signWith yields an unsigned token, which getClientKey still reads; text
		// that is not a token gives null.
		assertEquals("client-key", utils.getClientKey(Jwts.builder().setIssuer("client-key").compact(), "D", "trace"));
		assertNull(utils.getClientKey("not-a-token", "D", "trace"));
	}

	@Test
	void toHexStringWritesEachByte() {
		// Each byte becomes two lowercase hex digits with the leading zero kept, so 0x00 gives 00
		// and 0x0a gives 0a.
		assertEquals("1fab000a", JiraCommonUtils.toHexString(new byte[] {0x1f, (byte) 0xab, 0x00, 0x0a}));
	}

	@Test
	void getAuthTimeUserNamesTheUserOfTheDepartment() {
		// The department code fills both the department and deptCode entries.
		assertEquals(Map.of("department", "D", "deptCode", "D", "userName", "ada"),
				utils.getAuthTimeUser("ada", "D", null, "trace", null));
	}
}
