/*
 * Parses JSON clan responses into immutable Clan, Member and Relation values, and answers
 * role-permission questions. parseStatus needs a true "success" flag and returns null when there
 * is no clan. It builds active members from the root "members" array and invited members from the
 * clan's own "members" array, then sorts them. parseRelations keeps only ally and enemy relations
 * that point at a player or a clan. Each permission check runs raw role strings through canonical
 * and then ranks them with power, on a ladder of 50, 40, 30, 20 and 10.
 */
package net.landavan.welmebex.legacy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class LegacyClanModel {
  /**
   * Caps both member arrays and the clamped member_count. A longer array makes the whole parse
   * throw rather than be cut short.
   */
  static final int MAX_MEMBERS = 500;
  static final int MAX_RELATIONS = 1024;

  private LegacyClanModel() {}

  static final class Clan {
    final String name;
    final String tag;
    final String color;
    /**
     * Comes from the response's member_count, clamped to 0..MAX_MEMBERS, so it can differ from
     * members.size().
     */
    final int memberCount;
    final List<Member> members;

    Clan(String name, String tag, String color, int count, List<Member> members) {
      this.name = name;
      this.tag = tag;
      this.color = color;
      memberCount = count;
      // An unmodifiable view over the given list, not a copy.
      this.members = Collections.unmodifiableList(members);
    }
  }

  static final class Member {
    final String name;
    final String role;
    /**
     * Set by parseStatus to either "active" or "invited".
     */
    final String status;
    final boolean online;
    final String server;

    Member(String name, String role, String status, boolean online, String server) {
      this.name = name;
      this.role = role;
      this.status = status;
      this.online = online;
      this.server = server;
    }
  }

  static final class Relation {
    final String type;
    final String targetType;
    final String name;
    final String tag;
    /**
     * Epoch milliseconds from parseTime, or -1 when the value is missing or unreadable.
     */
    final long expiresAt;

    Relation(String type, String targetType, String name, String tag, long expiresAt) {
      this.type = type;
      this.targetType = targetType;
      this.name = name;
      this.tag = tag;
      this.expiresAt = expiresAt;
    }

    /**
     * A clan target shows its tag and a player target its name. Relations built by parseRelations
     * always have a non-empty tag for clans, because the tag must match the tag pattern.
     */
    String target() {
      return "clan".equals(targetType) && !tag.isEmpty() ? tag : name;
    }
  }

  static Clan parseStatus(JsonObject root) {
    if (!success(root)) throw new IllegalArgumentException("Invalid clan response");
    JsonElement clanElement = root.get("clan");
    // A missing or JSON-null clan means the player has no clan, so the result is null rather than
    // an error.
    if (clanElement == null || clanElement.isJsonNull()) return null;
    if (!clanElement.isJsonObject()) throw new IllegalArgumentException("Invalid clan record");
    JsonObject clan = clanElement.getAsJsonObject();
    String tag = string(clan, "tag");
    if (!tag.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid clan tag");
    List<Member> members = new ArrayList<Member>();
    // Active members come from the root array. Entries that are not objects, or whose names fail
    // the pattern, are skipped one by one.
    for (JsonElement element : array(root, "members", MAX_MEMBERS)) {
      if (!element.isJsonObject()) continue;
      JsonObject item = element.getAsJsonObject();
      String name = string(item, "name");
      if (!name.matches("[A-Za-z0-9_]{1,16}")) continue;
      members.add(new Member(name, safe(string(item, "role"), 24), "active", bool(item, "online"),
          safe(string(item, "server"), 80)));
    }
    // Only entries whose status is "invited" (any case) are taken from the clan's array. They are
    // always offline with no server.
    for (JsonElement element : array(clan, "members", MAX_MEMBERS)) {
      if (!element.isJsonObject()) continue;
      JsonObject item = element.getAsJsonObject();
      if (!"invited".equalsIgnoreCase(string(item, "status"))) continue;
      String name = string(item, "name");
      if (!name.matches("[A-Za-z0-9_]{1,16}")) continue;
      members.add(new Member(name, safe(string(item, "role"), 24), "invited", false, ""));
    }
    members.sort((a, b) -> {
      // Boolean.compare(false, true) is -1, so active members sort before invited ones, and each
      // group is ordered by name ignoring case.
      int invite = Boolean.compare("invited".equals(a.status), "invited".equals(b.status));
      if (invite != 0) return invite;
      return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
    });
    // A member_count of 800 becomes 500 and -3 becomes 0. A missing or unreadable count falls back
    // to the parsed list size.
    int count = Math.max(0, Math.min(MAX_MEMBERS, integer(clan, "member_count", members.size())));
    String color = string(clan, "color_hex");
    // Any colour that is not exactly # plus six hex digits is replaced by the fixed default.
    if (!color.matches("#[A-Fa-f0-9]{6}")) color = "#ff7a00";
    return new Clan(safe(string(clan, "name"), 40), tag, color, count, members);
  }

  static List<Relation> parseRelations(JsonObject root) {
    if (!success(root)) throw new IllegalArgumentException("Invalid relations response");
    List<Relation> relations = new ArrayList<Relation>();
    for (JsonElement element : array(root, "relations", MAX_RELATIONS)) {
      if (!element.isJsonObject()) continue;
      JsonObject item = element.getAsJsonObject();
      // Type and target type are lowercased with Locale.ROOT, so "ALLY" is accepted.
      String type = string(item, "relation_type").toLowerCase(Locale.ROOT);
      String targetType = string(item, "target_type").toLowerCase(Locale.ROOT);
      boolean validType = "ally".equals(type) || "enemy".equals(type);
      boolean validTarget = "player".equals(targetType) || "clan".equals(targetType);
      if (!validType || !validTarget) continue;
      String name = safe(string(item, "name"), 40);
      String tag = string(item, "tag");
      // The tag rule applies only to clan targets and the name rule only to player targets. A
      // player relation may therefore carry any tag.
      boolean validClan = !"clan".equals(targetType) || tag.matches("[A-Za-z0-9_]{1,16}");
      boolean validPlayer = !"player".equals(targetType) || name.matches("[A-Za-z0-9_]{1,16}");
      if (!validClan || !validPlayer) continue;
      relations.add(new Relation(type, targetType, name, tag,
          parseTime(string(item, "expires_at"))));
    }
    relations.sort((a, b) -> {
      // "ally" sorts before "enemy", so allies come first, each group ordered by target() ignoring
      // case.
      int type = a.type.compareTo(b.type);
      if (type != 0) return type;
      return String.CASE_INSENSITIVE_ORDER.compare(a.target(), b.target());
    });
    return Collections.unmodifiableList(relations);
  }

  static boolean canInvite(String raw) {
    String role = canonical(raw);
    // A recruiter (power 20) may invite by name even though the power bar is 40.
    return power(role) >= 40 || "recruiter".equals(role);
  }

  static boolean canManageRelations(String raw) {
    return power(canonical(raw)) >= 30;
  }

  static boolean canManageMembers(String raw) {
    return power(canonical(raw)) >= 40;
  }

  static boolean canKick(String actor, String target, boolean self) {
    String actorRole = canonical(actor);
    String targetRole = canonical(target);
    // No one may kick the owner or themselves. A co_leader (40) may kick a commander (30) but not
    // another co_leader (40), while the owner (50) may kick a co_leader.
    return canManageMembers(actorRole) && !self
        && !"clan_owner".equals(targetRole)
        && (!"co_leader".equals(actorRole) || power(targetRole) < 40);
  }

  static boolean canChangeRole(String actor, String target, boolean self) {
    String actorRole = canonical(actor);
    String targetRole = canonical(target);
    return canManageMembers(actorRole) && !self
        && !"clan_owner".equals(targetRole)
        && power(targetRole) < power(actorRole);
  }

  static boolean canPromote(String actor, String target, boolean self) {
    String actorRole = canonical(actor);
    String targetRole = canonical(target);
    // The target must sit more than one step below the actor. The owner (50) can promote a
    // commander (30 + 10 < 50) but not a co_leader (40 + 10 = 50).
    return canChangeRole(actorRole, targetRole, self)
        && power(targetRole) + 10 < power(actorRole);
  }

  static boolean canDemote(String actor, String target, boolean self) {
    // A member already has the lowest rank, so there is nothing to demote to.
    return canChangeRole(actor, target, self) && !"member".equals(canonical(target));
  }

  static String canonical(String raw) {
    // Null, blank and unknown roles all fall to "member". Every output maps to itself, so calling
    // canonical twice is harmless.
    String role = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    switch (role) {
      case "owner":
      case "org_owner":
      case "admin":
      case "clan_owner":
        return "clan_owner";
      case "co-leader":
      case "coleader":
      case "co_leader":
        return "co_leader";
      case "commander":
        return "commander";
      case "recruiter":
        return "recruiter";
      default:
        return "member";
    }
  }

  static int power(String role) {
    // power canonicalises its argument, so raw aliases such as "admin" rank as clan_owner (50).
    switch (canonical(role)) {
      case "clan_owner":
        return 50;
      case "co_leader":
        return 40;
      case "commander":
        return 30;
      case "recruiter":
        return 20;
      default:
        return 10;
    }
  }

  private static boolean success(JsonObject root) {
    // Only a JSON boolean true counts. A string "true" or a missing flag fails.
    return root != null && root.has("success") && root.get("success").isJsonPrimitive()
        && root.getAsJsonPrimitive("success").isBoolean()
        && root.getAsJsonPrimitive("success").getAsBoolean();
  }

  private static JsonArray array(JsonObject object, String key, int max) {
    JsonElement element = object.get(key);
    // A missing or null array is treated as empty, not as an error.
    if (element == null || element.isJsonNull()) return new JsonArray();
    if (!element.isJsonArray() || element.getAsJsonArray().size() > max)
      throw new IllegalArgumentException("Invalid " + key);
    return element.getAsJsonArray();
  }

  private static String string(JsonObject object, String key) {
    JsonElement element = object.get(key);
    // Numbers, booleans and nested values read as "", which the later pattern checks reject.
    return element != null && element.isJsonPrimitive()
        && element.getAsJsonPrimitive().isString() ? element.getAsString() : "";
  }

  private static boolean bool(JsonObject object, String key) {
    JsonElement element = object.get(key);
    return element != null && element.isJsonPrimitive()
        && element.getAsJsonPrimitive().isBoolean() && element.getAsBoolean();
  }

  private static int integer(JsonObject object, String key, int fallback) {
    JsonElement element = object.get(key);
    try {
      // Gson's getAsInt also parses numeric strings. Unparseable primitives throw and are caught,
      // which yields the fallback.
      return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
    } catch (RuntimeException ignored) {
      return fallback;
    }
  }

  private static long parseTime(String raw) {
    if (raw == null || raw.trim().isEmpty()) return -1L;
    // The first space becomes "T", and a trailing two-digit offset such as "+02" becomes "+02:00",
    // so that ISO parsers accept it.
    String value = raw.trim().replaceFirst(" ", "T").replaceFirst("([+-][0-9]{2})$", "$1:00");
    try { return Instant.parse(value).toEpochMilli(); } catch (RuntimeException ignored) {}
    try { return OffsetDateTime.parse(value).toInstant().toEpochMilli(); } catch (RuntimeException ignored) {}
    // A value with no offset is read as UTC.
    try { return LocalDateTime.parse(value).toInstant(ZoneOffset.UTC).toEpochMilli(); } catch (RuntimeException ignored) {}
    return -1L;
  }

  private static String safe(String value, int max) {
    // Null becomes "" before the length cap is passed on to SocialManager.safeText.
    return SocialManager.safeText(value == null ? "" : value, max);
  }
}
