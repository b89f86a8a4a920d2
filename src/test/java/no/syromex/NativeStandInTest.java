package no.syromex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import no.syromex.core.FeatureQuery;
import no.syromex.core.FeatureRequest;
import no.syromex.feature2.RegistrationAttribute;

@RunWith(RobolectricTestRunner.class)
public class NativeStandInTest {

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		ProjectManager projectManager = new ProjectManager(RuntimeEnvironment.getApplication());

		assertEquals(ProjectManager.RESULT_ERROR, projectManager.login("", "ola", "feil"));
		assertFalse(projectManager.isLoggedIn());
		assertEquals(ProjectManager.RESULT_OK, projectManager.login("", "ola", "veg2024"));
		assertTrue(projectManager.isLoggedIn());
	}

	@Test
	public void savedRegistrationIsFoundByWhereClause() {
		Sima24Manager manager = new Sima24Manager();
		Registrationtype type = new RegistrationManager().getRegistrationtypes()[0];
		int id = manager.createRegistration(type);
		Feature2Struct f = manager.getFeature2(id);
		f.description = "Hull ved kum";
		f.attributes.get(0).value_int = 11;
		assertTrue(manager.saveFeature2(f));

		FeatureQuery query = new FeatureQuery();
		FeatureRequest request = new FeatureRequest();
		request.typeId = Feature2Struct.TYPEID;
		request.whereClause = "f.at51=1 AND f.at25=11 AND f.description LIKE '%kum%'";
		request.sortClause = "f.at11 DESC, f.at12 DESC";
		query.featurerequests = new ArrayList<>();
		query.featurerequests.add(request);

		Feature2Struct[] found = manager.getRegistrations(query);
		assertEquals(1, found.length);
		assertEquals(id, found[0].id);
		assertEquals("Vegdekke\\Hull", new RegistrationManager().getListValue(
				found[0].attributes.get(0).listid, found[0].attributes.get(0).value_int, '\\', true));
	}
}
