package br.com.dorrenex.api.biometria.embedded.sourceafis.simple;

import com.machinezoo.sourceafis.FingerprintMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Matches Persons with SourceAFIS (com.machinezoo.sourceafis). The score of two persons is the best
 * score of any pair of their fingerprints; a candidate matches when that score reaches the threshold.
 */
public class AfisEngine {

	private float threshold = 25;

	/**
	 * The threshold on the old engine's scale (EngineContainer: 126 - 1.26 * tolerance), mapped onto
	 * SourceAFIS 3.x's: the agent's tolerance 95 (6.3) gives 3.x's documented match threshold, 40.
	 */
	public void setThreshold(float threshold) {
		this.threshold = threshold * 40 / 6.3f;
	}

	public float verify(Person probe, Person candidate) {
		return score(probe, candidate);
	}

	/**
	 * The candidates whose score reaches the threshold, best score first.
	 */
	public Iterable<Person> identify(Person probe, Iterable<Person> candidates) {
		List<Person> found = new ArrayList<Person>();
		List<Float> scores = new ArrayList<Float>();
		for (Person candidate : candidates) {
			float score = score(probe, candidate);
			if (score >= threshold) {
				int i = 0;
				while (i < scores.size() && scores.get(i) >= score)
					i++;
				found.add(i, candidate);
				scores.add(i, score);
			}
		}
		return found;
	}

	/**
	 * Same as identify; an engine is used by one search at a time (EngineContainer's pool).
	 */
	public Iterable<Person> identify2(Person probe, Iterable<Person> candidates) {
		return identify(probe, candidates);
	}

	private static float score(Person probe, Person candidate) {
		double best = 0;
		for (Fingerprint p : probe.getFingerprints()) {
			FingerprintMatcher matcher = new FingerprintMatcher(p.getTemplate());
			for (Fingerprint c : candidate.getFingerprints()) {
				best = Math.max(best, matcher.match(c.getTemplate()));
			}
		}
		return (float) best;
	}
}
